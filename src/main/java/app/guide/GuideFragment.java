/*
 * Shows a seven-page swipeable guide, each page one image, with tabs titled through ViewStyler and
 * a done button that ends the hosting activity. The pager adapter builds one page fragment per
 * position and hands it the position under the "object" argument, which the page maps to a
 * drawable. On done, the current page is compared with the index ViewStyler last saved, the result
 * is set for the caller, and the current page becomes the new saved index.
 */
package app.guide;

import app.settings.ViewStyler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

public class GuideFragment extends Fragment {
    GuidePagerAdapter adapter;
    ViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        adapter = new GuideFragment.GuidePagerAdapter(this);
        pager = view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // The adapter must already be set on the pager, since attaching the mediator needs it to
        // create one tab per page; each tab's text comes from ViewStyler.getTitle for that
        // position.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(view.findViewById(R.id.tab_layout), pager,
                (tab, position) -> tab.setText(ViewStyler.getTitle(getActivity(), position)));
        tabLayoutMediator.attach();
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before saveIndex below overwrites it, so the comparison sees the earlier
                // choice: saved 2 and current 4 returns 4, while saved 4 and current 4 returns -1.
                int saved = ViewStyler.getSavedIndex(getActivity());
                Intent intent = new Intent();
                intent.putExtra("idx", pager.getCurrentItem());
                if (saved != pager.getCurrentItem()) {
                    intent.putExtra("idx", pager.getCurrentItem());
                } else
                    // -1 tells the caller that the selection did not change
                    intent.putExtra("idx", -1);
                // The result has to be set before finish so it reaches the caller.
                getActivity().setResult(Activity.RESULT_OK, intent);
                // The current page is stored whether or not it changed, so the next visit compares
                // against it.
                ViewStyler.saveIndex(getActivity(), pager.getCurrentItem());
                getActivity().finish();
            }
        });
    }

    public static class GuidePageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_guide_page, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            // Filled in by the adapter's createFragment, so "object" holds the page position.
            Bundle args = getArguments();

            // Positions 0 to 6 each map to one drawable, matching the seven pages the adapter
            // reports.
            int imageResource = -1;
            switch (args.getInt("object")) {
                case 0:
                    imageResource = R.drawable.guide_usage_method;
                    break;
                case 1:
                    imageResource = R.drawable.guide_current_queue;
                    break;
                case 2:
                    imageResource = R.drawable.guide_remote_control;
                    break;
                case 3:
                    imageResource = R.drawable.guide_remote_control_2;
                    break;
                case 4:
                    imageResource = R.drawable.guide_queue;
                    break;
                case 5:
                    imageResource = R.drawable.guide_queue_2;
                    break;
                case 6:
                    imageResource = R.drawable.guide_queue_3;
                    break;
            }

            ((ImageView) view.findViewById(R.id.image)).setImageResource(imageResource);
        }
    }

    class GuidePagerAdapter extends FragmentStateAdapter {
        public GuidePagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A fresh page fragment is built for each call, with its position passed through
            // arguments.
            Fragment fragment = new GuideFragment.GuidePageFragment();
            Bundle args = new Bundle();
            args.putInt("object", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Must agree with the seven cases in GuidePageFragment and with the titles ViewStyler
            // gives.
            return 7;
        }
    }
}
