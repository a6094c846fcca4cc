/*
 * Pager adapter that inflates each intro page's layout on demand and has the intro manager build
 * the matching page object around the new view.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class IntroPagerAdapter extends PagerAdapter {
    AppCompatActivity activity = null;
    private List<Integer> layoutIds;
    private LayoutInflater inflater;

    public IntroPagerAdapter(AppCompatActivity activity) {
        this.activity = activity;
        // loadLayoutIds runs once here, so the page count is fixed for the adapter's lifetime.
        this.layoutIds = ((IntroductionActivity)activity).introManager.loadLayoutIds();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return this.layoutIds.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	this.inflater = (LayoutInflater)this.activity.getSystemService("layout_inflater");
        View itemView = inflater.inflate(this.layoutIds.get(position), container, false);
        ((IntroductionActivity)this.activity).introManager.createPage(this.activity, itemView, position);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so identity is the match.
        return view == object;
    }
}
