package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import app.api.ApiField;
import us.cytador.models.HHSurveyResponse;

public class JsonSerializerTest {
    static class Sample {
        @ApiField private String sent = "yes";
        @ApiField protected Integer count = 3;
        String local = "no";
    }

    private final JsonSerializer serializer = new JsonBuilder().withDefaults().build();

    @Test
    public void onlyApiFieldsAreWrittenWhateverTheirVisibility() {
        String json = serializer.serialize(new Sample(), Sample.class);
        assertTrue(json.contains("\"sent\":\"yes\""));
        assertTrue(json.contains("\"count\":3"));
        assertFalse(json.contains("local"));
    }

    @Test
    public void integerKeyedAnswersComeBackAsStringsOrLists() {
        HHSurveyResponse r = serializer.deserialize(
                "{\"id\":5,\"questions\":{\"12\":\"blue\",\"13\":[\"a\",3]}}", HHSurveyResponse.class);
        assertEquals(Integer.valueOf(5), r.id);
        assertEquals("blue", r.questions.get(12));
        ArrayList<?> list = (ArrayList<?>) r.questions.get(13);
        assertEquals(Arrays.asList("a", "3"), Arrays.asList(list.get(0).toString(), list.get(1).toString()));
    }
}
