/*
 * Shows a sequence of tutorial images in a ViewPager, one page per drawable resource id in the
 * list. instantiateItem inflates a page, sets its image through fillInfo and adds it to the pager.
 * Because the page view itself serves as the key, isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package us.cytador.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import us.cytador.R;

public class TutorialPagerAdapter extends PagerAdapter {

    /**
     * Held by reference, not copied; after changing it, call notifyDataSetChanged so the pager
     * rereads getCount.
     */
    ArrayList<Integer> tutorialList;

    public TutorialPagerAdapter(ArrayList<Integer> tutorialList){
        this.tutorialList = tutorialList;
    }

    @Override
    public int getCount() {
        return tutorialList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater, no page is added and null becomes the page key.
        if(inflater == null){
            return null;
        }
        // Inflated without a parent and then added explicitly below, so the layout root's own
        // layout params are not applied.
        View page = inflater.inflate(R.layout.list_item_tutorial_pager, null);
        fillInfo(page, position);
        container.addView(page);
        return page;
    }

    @Override
    public void finishUpdate(View container) {}

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    /**
     * Nothing is saved, so pages are rebuilt from the list after a state restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {}

    @Override
    public boolean isViewFromObject(View view, Object key) {
        return view == key;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private void fillInfo(View view, int position) {
        int tutorialImage = tutorialList.get(position);

        ImageView imageViewTutorial = (ImageView)view.findViewById(R.id.imageViewTutorial);
        imageViewTutorial.setImageResource(tutorialImage);
    }

}
