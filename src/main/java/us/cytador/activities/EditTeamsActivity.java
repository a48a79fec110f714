/*
 * Lists the teams of the report held in SessionStore, rebuilding the list adapter on every resume
 * so it reflects whatever report is current at that moment. onCreate only picks the screen id and
 * its layout; the list itself is filled in onResume through setupListView, which needs the context
 * field that onResume sets just before it.
 */
package us.cytador.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import app.screen.ScreenRegistry;
import us.cytador.R;
import us.cytador.adapters.TeamListAdapter;
import app.data.SessionStore;
import us.cytador.models.HHReportImpactItem;

public class EditTeamsActivity extends DrawerBaseActivity {

        private Context context;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // screenId is assigned before super.onCreate and then supplies the layout id passed to
            // setContentView below.
            screenId = ScreenRegistry.ScreenId.AddEditTeamsActivity;
            super.onCreate(savedInstanceState);

            setContentView(screenId.getLayoutId());
        }

        @Override
        protected void onResume() {
            super.onResume();
            // context must be set before setupListView runs, because the adapter is built with
            // this field.
            context = this;
            setupListView();
        }

        private void setupListView() {
            // Display the teams!
            ListView lv = (ListView) findViewById(R.id.addEditTeamList);
            // With no report, no new adapter is set, so the list keeps whatever adapter it already
            // had, or stays empty.
            if (SessionStore.instance.getReport() != null) {
                HHReportImpactItem[] teamitems = SessionStore.instance.getReport().teams;
                // teamnames runs parallel to teamitems: index i of both arrays refers to the same
                // team.
                String[] teamnames = new String[teamitems.length];
                for (int i = 0; i < teamitems.length; i++) {
                    teamnames[i] = teamitems[i].name;
                }
                TeamListAdapter teamListAdapter = new TeamListAdapter(context, R.layout.list_item_add_edit_teams, teamitems, teamnames);
                lv.setAdapter(teamListAdapter);
            }
        }
    }
