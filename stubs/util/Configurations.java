// Stand-in for the maker's settings reader, which is not served: reads Typesafe Config's ConfigFactory.load().
package util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import scala.Option;
import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

public class Configurations {

    private static final Config config = ConfigFactory.load();

    public static String getString(String key) {
        return config.getString(key);
    }

    public static Option<Seq<String>> getStringSeqOpt(String key) {
        if (!config.hasPath(key)) {
            return Option.empty();
        }
        return Option.apply(CollectionConverters.asScala(config.getStringList(key)).toList());
    }
}
