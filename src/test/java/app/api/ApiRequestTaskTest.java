/*
 * Feeds a canned survey-get reply straight into ApiRequestTask.onPostExecute on a real privacy
 * screen, then reads the stored survey back from SessionStore. It checks that answers without
 * declared types keep their shape: a string stays text and an array becomes a list.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.SessionStore;
import us.cytador.ServerTestBase;
import us.cytador.activities.PrivacyActivity;
import us.cytador.models.HHSurveyResponse;
import us.cytador.models.ServiceRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest extends ServerTestBase {
    @Test
    public void aReplysUntypedAnswersComeBackAsTextOrLists() {
        PrivacyActivity screen = open(PrivacyActivity.class, intent(PrivacyActivity.class));
        new ApiRequestTask("survey-get", new ServiceRequest(), screen).onPostExecute(
                "{\"api\":{\"command\":\"survey-get\"},\"surveys\":[{\"id\":77,\"responses\":"
                        + "[{\"id\":5,\"questions\":{\"12\":\"blue\",\"13\":[\"a\",3]}}]}]}");
        HHSurveyResponse r = SessionStore.instance.getSurvey(77).responses[0];
        assertEquals("blue", r.questions.get(12));
        ArrayList<?> list = (ArrayList<?>) r.questions.get(13);
        // The mixed array must keep its order, and its number must print as 3 when the elements
        // are compared through toString.
        assertEquals(Arrays.asList("a", "3"), Arrays.asList(list.get(0).toString(), list.get(1).toString()));
    }
}
