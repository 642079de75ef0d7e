// Stand-in for the maker's serialization library, which is not served: Joda DateTime as epoch millis.
package utils.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.joda.time.DateTime;

public interface MongoSerializationUtils {

    class MongoDateTimeAsLongSerializer extends JsonSerializer<DateTime> {
        @Override
        public void serialize(DateTime value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeNumber(value.getMillis());
        }
    }

    class MongoDateTimeFromLongDeserializer extends JsonDeserializer<DateTime> {
        @Override
        public DateTime deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
            return new DateTime(parser.getLongValue());
        }
    }
}
