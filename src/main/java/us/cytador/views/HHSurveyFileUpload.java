/*
 * Groups one survey file upload's task, question, file details, error and view.
 */
package us.cytador.views;

import android.view.View;

import us.cytador.communications.HHAPITask;
import us.cytador.models.HHSurveyQuestion;

class HHSurveyFileUpload {
    HHAPITask task;
    HHSurveyQuestion question;
    String key, name, url, error;
    Integer size;
    View view;
}
