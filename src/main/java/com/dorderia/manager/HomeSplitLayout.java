/*
 * A vertical layout that stacks a scrollable summary pane above a product list; the summary is
 * capped at about 38.2% of the height and the list fills the rest through its weight. The outer
 * onMeasure stores the cap in the pane's heightLimit before measuring its children, so the pane's
 * own onMeasure reads the current value.
 */
package com.dorderia.manager;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class HomeSplitLayout extends LinearLayout {
    private final ReportPane report;

    private static final class ReportPane extends ScrollView {
        int heightLimit = Integer.MAX_VALUE;

        ReportPane(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With a limit set, the pane is measured AT_MOST the smaller of the limit and the
            // offered size, or AT_MOST the limit when the parent leaves the height unspecified.
            super.onMeasure(widthMeasureSpec, heightLimit == Integer.MAX_VALUE
                    ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(heightMeasureSpec)
                    == MeasureSpec.UNSPECIFIED ? heightLimit
                    : Math.min(heightLimit, MeasureSpec.getSize(heightMeasureSpec)),
                    MeasureSpec.AT_MOST));
        }
    }

    HomeSplitLayout(Context context, View summary, ScrollView products) {
        super(context);
        setOrientation(VERTICAL);
        report = new ReportPane(context);
        report.setFillViewport(false);
        report.addView(summary);
        addView(report, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the list all the space left after the report pane.
        addView(products, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the report pane gets at most the smaller golden-ratio share of the height
        int available = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(1, Math.round(MeasureSpec.getSize(heightMeasureSpec) * .381966f));
        report.heightLimit = available;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
