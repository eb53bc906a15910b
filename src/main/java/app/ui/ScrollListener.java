/*
 * Scroll listener shared by three screens, with kind selecting the behaviour. Near the end of the
 * list, it asks TorvetroListAct or YtQueryDialog for the next batch by bumping a counter and
 * calling startRequest. For ArrivalAlarmList2Act, it drops input focus when a touch scroll starts.
 */
package app.ui;

import android.view.View;
import android.widget.AbsListView;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.TorvetroListAct;

/**
 * kind fixes what target is cast to without a check: 0 ArrivalAlarmList2Act, 1 TorvetroListAct,
 * any other value YtQueryDialog.
 */
public final class ScrollListener implements AbsListView.OnScrollListener {
    public final int kind;
    public final Object target;

    public ScrollListener(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        switch (kind) {
            case 0:
                return;
            case 1:
                // 목록 끝 근처까지 스크롤되면 다음 항목을 읽습니다.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                    TorvetroListAct act = (TorvetroListAct) target;
                    // onScroll fires repeatedly, so this flag alone keeps each callback from
                    // advancing mode again.
                    if (act.requestCompleted) {
                        act.mode++;
                        act.startRequest();
                    }
                }
                return;
            default:
                // Same near-end test as kind 1. With 20 items, first visible 10 and 8 visible, 18
                // >= 18 fires. The totalItemCount guard stops an empty list (0 >= -2) from firing.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                    YtQueryDialog dialog = (YtQueryDialog) target;
                    if (dialog.loading) {
                        dialog.stage++;
                        dialog.startRequest();
                    }
                }
                return;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (kind) {
            case 0:
                // 1 is AbsListView's SCROLL_STATE_TOUCH_SCROLL; any exception while clearing focus
                // is swallowed so scrolling goes on.
                if (1 == scrollState) {
                    try {
                        View focus = ((ArrivalAlarmList2Act) target).getCurrentFocus();
                        if (focus != null) {
                            focus.clearFocus();
                        }
                    } catch (Exception _ignore) {
                    }
                }
                return;
            default:
                return;
        }
    }

    private void onScrollNoop(AbsListView absListView, int i, int i1, int i2) {
    }

    private void onScrollStateNoop(AbsListView absListView, int i) {
    }

    private void onScrollStateNoopAlt(AbsListView absListView, int i) {
    }
}
