/*
 * Plain holder grouping a survey question, its display texts, view, request task and upload
 * details for one entry.
 */
package us.cytador.views;

import android.view.View;

import app.api.ApiRequestTask;
import us.cytador.models.HHSurveyQuestion;

class UploadEntry
{
    HHSurveyQuestion question;
    String title;
    String subtitle;
    String answer;
    String hint;
    Integer index;
    View view;
    ApiRequestTask task;
    String key, name, url, error;
    Integer size;
}
