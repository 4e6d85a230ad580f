/*
 * Soft keyboard helpers: one attaches a layout listener that scrolls a root view so a chosen view
 * stays above the keyboard, and two others show or hide the keyboard through InputMethodManager
 * for a given view.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    /**
     * 在activity的父布局中设置布局监听，在keyboard被拉起和收起时，
     * 将要显示的view能够在rootView中滚动到可显示 的位置
     * @param activity   当前的activity
     * @param rootView   rootView 一般是Scrollview或者最外层layout
     * @param scrollToView   需要操作的view
     */
    public static void controlKeyboardLayout(final Activity activity, final View rootView,
                                             final View scrollToView) {
        // Each call adds another listener to rootView's tree observer and none is removed here, so
        // repeated calls for one rootView run this scroll logic several times per layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activity.getWindow().getDecorView()
                                .getWindowVisibleDisplayFrame(r);
                        int screenHeight = activity.getWindow().getDecorView()
                                .getRootView().getHeight();
                        // Screen 1920 high with the visible frame ending at 1100 gives 820; 0
                        // means the keyboard is hidden.
                        int heightDifference = screenHeight - r.bottom;// 计算键盘高度。

                        Rect r1 = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r1);
                        int h = rootView.getRootView().getHeight() - r1.bottom;// 计算rootView被遮挡的高度。

                        int[] location = new int[2];
                        scrollToView.getLocationOnScreen(location);
                        if (heightDifference > 0) { // 说明键盘已经出现了。
                            // A view at y 1300 that is 100 high exceeds 1920-820-100 = 1000, so
                            // rootView scrolls to 1300+100-1100 = 300, bringing the view's bottom
                            // to the visible frame's bottom.
                            if (location[1] > screenHeight - heightDifference - scrollToView.getHeight()) { // 判断需要滚动。
                                int srollHeight = (location[1] + scrollToView.getHeight() - r1.bottom);
                                rootView.scrollTo(0, srollHeight);
                            }
                        } else {// 隐藏了键盘。
                            // scrollTo is absolute, so this restores the unscrolled position.
                            rootView.scrollTo(0, 0);
                        }
                    }
                });
    }

    /**
     * 显示键盘
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 接受软键盘输入的编辑文本或其它视图
        imm.showSoftInput(view, 0);

    }

    /**
     * 关闭键盘
     *
     * @param v
     */
    public static void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from v, so any view attached to that window can be passed.
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }
}
