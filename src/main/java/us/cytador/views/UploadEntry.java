package us.cytador.views;

import android.view.View;

import app.api.ApiRequestTask;
import us.cytador.models.HHSurveyQuestion;

/**
 * Holds one uploaded file's state: its question, view, task and result.
 */
class UploadEntry
{
    HHSurveyQuestion question;
    View view;
    ApiRequestTask task;
    String key, name, url, error;
    Integer size;
}
