/*
 * Supplies navigation drawer rows from its own list of NavItem entries. The ArrayAdapter itself is
 * built without objects, which is why getCount is overridden. Four entries (surveys, impact,
 * request-VTO, add-past) can be shown or hidden at runtime, and the index helpers derive their
 * list positions from the visibility flags. Every change calls notifyDataSetChanged so the
 * attached list view redraws, and getItemKey maps a tapped position back to an entry key.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FontHelper;
import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;

import java.util.ArrayList;

public class NavigationAdapter extends ArrayAdapter
{
    private final Context context;
    private final ArrayList items;
    /**
     * These flags must mirror which optional entries currently sit in items, because the index
     * helpers trust them; any edit to the list outside the show and hide methods must update them
     * too.
     */
    private boolean surveysVisible;
    private boolean impactVisible;
    private boolean addPastVisible;
    private boolean requestVtoVisible;
    /**
     * Kept while the request entry is hidden so that showRequestVto labels the inserted entry with
     * the last title set; it stays empty until setRequestVtoTitle is called.
     */
    private String requestTitle = "";
    // Positions of the optional items shift with the visibility of the ones before them.
    private int getTutorialIndex()
    {
        return getAddPastIndex() + 1 + (addPastVisible ? 1 : 0);
    }
    private int getRequestVtoIndex()
    {
        return getImpactIndex() + (impactVisible ? 1 : 0);
    }
    private int getImpactIndex()
    {
        // For example, with surveys hidden this is 1 + 3 + 0 = 4, the constructor's impact slot;
        // after showSurveys inserts at 3, it becomes 5 and follows impact as it shifts down.
        return 1 + getSurveysIndex() + (surveysVisible ? 1 : 0);
    }
    private int getSurveysIndex()
    {
        // Surveys always goes at index 3, after home, opps and commits and ahead of stats.
        return 3;
    }
    public void hideImpact()
    {
        if(!impactVisible)
            return;
        // The entry's own index depends only on the flags of entries before it, so removing it
        // before clearing its flag still targets the right element.
        items.remove(getImpactIndex());
        impactVisible = false;
        notifyDataSetChanged();
    }
    public void hideSurveys()
    {
        if(!surveysVisible)
            return;
        items.remove(getSurveysIndex());
        surveysVisible = false;
        notifyDataSetChanged();
    }
    public void hideAddPast() {
        if(!addPastVisible)
            return;
        items.remove(getAddPastIndex());
        addPastVisible = false;
        notifyDataSetChanged();
    }
    public void hideRequestVto()
    {
        if(!requestVtoVisible)
            return;
        items.remove(getRequestVtoIndex());
        requestVtoVisible = false;
        notifyDataSetChanged();
    }
    public void showImpact()
    {
        if(impactVisible)
            return;
        items.add(getImpactIndex(), new NavItem("impact", NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_impact), R.drawable.ic_impact));
        impactVisible = true;
        notifyDataSetChanged();
    }

    private int getAddPastIndex() {
        // From the constructor state (impact shown, request hidden), the request index is 4 + 1 =
        // 5 and this also returns 5; after showRequestVto inserts at 5, this returns 6.
        return getRequestVtoIndex() + (requestVtoVisible ? 1 : 0);
    }

    public void showSurveys()
    {
        if(surveysVisible)
            return;
        items.add(getSurveysIndex(), new NavItem("surveys", NavItem.TYPE_ICON_ITEM,  context.getResources().getString(R.string.label_forms), R.drawable.ic_surveys));
        surveysVisible = true;
        notifyDataSetChanged();
    }
    public void showAddPast() {
        if(addPastVisible)
            return;
        items.add(getAddPastIndex(), new NavItem("addpast", NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_addpast),  R.drawable.ic_addpast));
        addPastVisible = true;
        notifyDataSetChanged();
    }
    public void showRequestVto()
    {
        if(requestVtoVisible)
            return;
        // The request entry reuses the add-past icon and takes its label from requestTitle.
        items.add(getRequestVtoIndex(), new NavItem("requestvto", NavItem.TYPE_ICON_ITEM, requestTitle, R.drawable.ic_addpast));
        requestVtoVisible = true;
        notifyDataSetChanged();
    }
    public String getItemKey(int position)
    {
        // ArrayList.get throws for a position outside the list; a null element yields an empty
        // key.
        NavItem item = (NavItem) items.get(position);
        if(item != null)
            return item.key;
        return "";
    }
    public NavigationAdapter(Context context, int layoutResId)
    {
        super(context, layoutResId);
        this.context = context;
        items = new ArrayList();
        // The initial list contains impact and addpast but not surveys or requestvto, and the
        // flags set at the end must match this, or every computed index shifts.
        items.add(new NavItem("home",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.title_activity_main), R.drawable.ic_home));
        items.add(new NavItem("opps",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_opportunities), R.drawable.ic_search));
        items.add(new NavItem("commits",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.title_activity_commitments), R.drawable.ic_menu_agenda));
        items.add(new NavItem("stats",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_stats), R.drawable.ic_stats));
        items.add(new NavItem("impact",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_impact), R.drawable.ic_impact));
        items.add(new NavItem("addpast",NavItem.TYPE_ICON_ITEM, context.getResources().getString(R.string.label_addpast), R.drawable.ic_addpast));
        items.add(new NavItem("tutorial",NavItem.TYPE_TEXT_ITEM,  context.getResources().getString(R.string.title_activity_tutorial), 0));
        items.add(new NavItem("about",NavItem.TYPE_TEXT_ITEM,  context.getResources().getString(R.string.label_about), 0));
        items.add(new NavItem("settings",NavItem.TYPE_TEXT_ITEM,  context.getResources().getString(R.string.title_activity_settings), 0));
        items.add(new NavItem("privacy",NavItem.TYPE_TEXT_ITEM,  context.getResources().getString(R.string.label_privacypolicy), 0));
        items.add(new NavItem("logout",NavItem.TYPE_TEXT_ITEM,  context.getResources().getString(R.string.label_logout), 0));
        surveysVisible = false;
        impactVisible = true;
        requestVtoVisible = false;
        addPastVisible = true;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The context must be an Activity for inflation and a DrawerBaseActivity for the font call
        // below.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        NavItem item = (NavItem) items.get(position);
        View row = null;
        // Null entries and TYPE_SEPARATOR entries both get the separator layout. Icon items get
        // the icon layout with their image set, and any other type gets the text-only layout. A
        // new row is inflated on each call.
        if (item != null) {
            if (item.type == NavItem.TYPE_SEPARATOR) {
                row = inflater.inflate(R.layout.nav_item_separator, parent, false);
            }else {
                boolean hasIcon = false;
                if(item.type == NavItem.TYPE_ICON_ITEM) {
                    row = inflater.inflate(R.layout.nav_item_icon, parent, false);
                    hasIcon = true;
                }else {
                    row = inflater.inflate(R.layout.nav_item_text, parent, false);
                }
                TextView title = (TextView) row.findViewById(R.id.title);
                if (title != null) {
                    title.setText(item.title);
                    FontHelper.applyFontToView((DrawerBaseActivity) context, "fonts/Roboto-Regular.ttf", title, "roboto");
                }
                if(hasIcon){
                    ImageView image = (ImageView) row.findViewById(R.id.icon);
                    image.setImageResource(item.iconResId);
                }
            }
        }else{
            row = inflater.inflate(R.layout.nav_item_separator, parent, false);
        }
        return row;
    }
    public void setTutorialTitle(String title)
    {
        // Edits the existing NavItem in place at the computed tutorial position, then redraws.
        int idx = getTutorialIndex();
        NavItem item = (NavItem)items.get(idx);
        item.title = title;
        items.set(idx, item);
        notifyDataSetChanged();
    }
    public void setRequestVtoTitle(String title)
    {
        requestTitle = title;
        // While the entry is hidden, only the stored title changes; it appears on the next
        // showRequestVto.
        if(!requestVtoVisible) {
            return;
        }
        int idx = getRequestVtoIndex();
        NavItem item = (NavItem)items.get(idx);
        item.title = title;
        items.set(idx, item);
        notifyDataSetChanged();
    }
}
