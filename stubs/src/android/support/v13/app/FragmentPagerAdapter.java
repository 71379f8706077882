/*
 * Stand-in for android.support.v13.app.FragmentPagerAdapter (support-v13, which no registry serves), written from its
 * callers: they give the page count, the titles and each position's framework Fragment. A page's fragment is made once
 * and kept in the FragmentManager under a tag of the pager's id and the position; a page that leaves is detached and
 * attached again when it comes back.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private FragmentTransaction pending;

    public FragmentPagerAdapter(FragmentManager fm) {
        this.fm = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction pending() {
        if (pending == null) pending = fm.beginTransaction();
        return pending;
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        String tag = "page " + pager.getId() + " " + position;
        Fragment page = fm.findFragmentByTag(tag);
        if (page == null) pending().add(pager.getId(), page = getItem(position), tag);
        else pending().attach(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object page) {
        pending().detach((Fragment) page);
    }

    @Override
    public void finishUpdate(ViewGroup pager) {
        if (pending == null) return;
        pending.commitAllowingStateLoss();
        pending = null;
        fm.executePendingTransactions();
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        return ((Fragment) page).getView() == view;
    }
}
