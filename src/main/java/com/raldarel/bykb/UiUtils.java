/*
 * Builds the app's custom dialogs and success toast on top of the Android Dialog and Toast
 * classes. Each dialog method follows the same steps: it creates a Dialog, drops the system title,
 * inflates its own layout, applies the shared bg_dialog background, fills in the texts, wires the
 * clicks and shows the dialog. Every button handler dismisses the dialog before it runs the
 * caller's Runnable or listener. Choice dialogs report the tapped button as an index from 0 up,
 * matching the order of the text arguments, and highlight the button whose index equals current.
 * The input dialog hands back trimmed text. pendingSuccessMsg is a shared static slot that is null
 * when empty.
 */
package com.raldarel.bykb;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class UiUtils {

    /**
     * 自定义弹窗，双按钮 + 可取消。
     * posText 为正按钮文字，negText 为负按钮文字（null 则只显示正按钮）。
     */
    public static void showDialog(Context ctx, String title, String msg,
            String posText, final Runnable posAction,
            String negText, final Runnable negAction, boolean cancelable) {
        final Dialog d = new Dialog(ctx);
        // requestWindowFeature must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_common);
        // The null check only guards the background styling; the texts and click handlers are set
        // up either way.
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        // These lookups return null if dialog_common lacks the id, and the setText calls below
        // would then throw, so the layout must keep all four ids.
        TextView tvT = d.findViewById(R.id.dlg_title);
        TextView tvM = d.findViewById(R.id.dlg_msg);
        Button btnP  = d.findViewById(R.id.dlg_pos);
        Button btnN  = d.findViewById(R.id.dlg_neg);
        tvT.setText(title);
        tvM.setText(msg);
        // A null posText leaves the button with empty text, but the button stays visible and
        // clickable.
        btnP.setText(posText);
        btnP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing first means a posAction that opens another dialog or finishes the
                // activity doesn't leave this dialog showing behind it.
                d.dismiss();
                if (posAction != null) posAction.run();
            }
        });
        // A null negText hides the negative button completely, and negAction is then never used; a
        // non-null negText with a null negAction gives a button that only closes the dialog.
        if (negText != null) {
            btnN.setText(negText);
            btnN.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    d.dismiss();
                    if (negAction != null) negAction.run();
                }
            });
        } else {
            btnN.setVisibility(View.GONE);
        }
        // With cancelable false, the back key and taps outside do nothing, so the buttons are the
        // only way out.
        d.setCancelable(cancelable);
        d.show();
    }

    /** 单按钮 */
    public static void showDialog(Context ctx, String title, String msg,
            String posText, final Runnable posAction, boolean cancelable) {
        // Passing null as negText takes the hide branch, so this overload always shows exactly one
        // button.
        showDialog(ctx, title, msg, posText, posAction, null, null, cancelable);
    }

    /**
     * 成功提示：自定义 Toast，显示在屏幕底部。
     */
    public static void showSuccessToast(Context ctx, String msg) {
        try {
            // Inflating with a null parent drops the root's layout params; the Toast supplies its
            // own window layout.
            View v = LayoutInflater.from(ctx).inflate(R.layout.toast_success, null);
            TextView tv = v.findViewById(R.id.toast_msg);
            tv.setText(msg);
            Toast t = new Toast(ctx);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(v);
            // The toast sits centered horizontally, 120 pixels above the bottom edge.
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 120);
            t.show();
        } catch (Exception e) {
            // 布局解析失败时降级为普通 Toast
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        }
    }

    /** 选择弹窗：双按钮，当前选中项高亮 */
    public static void showChoiceDialog(Context ctx, String title,
            String a, String b, int current, final ChoiceListener listener) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_choice);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        final TextView tvT   = d.findViewById(R.id.dlg_title);
        final Button   btnA  = d.findViewById(R.id.dlg_choice_a);
        final Button   btnB  = d.findViewById(R.id.dlg_choice_b);
        TextView btnCancel   = d.findViewById(R.id.dlg_choice_cancel);
        tvT.setText(title);
        btnA.setText(a); btnB.setText(b);
        // A current outside 0 and 1, such as -1, highlights neither button.
        setChoiceStyle(btnA, current == 0);
        setChoiceStyle(btnB, current == 1);
        View.OnClickListener l = new View.OnClickListener() {
            public void onClick(View v) {
                // Only btnA and btnB share this handler, so any view that is not btnA must be
                // btnB.
                int which = (v == btnA) ? 0 : 1;
                d.dismiss();
                if (listener != null) listener.onChoice(which);
            }
        };
        btnA.setOnClickListener(l);
        btnB.setOnClickListener(l);
        // Cancelling never calls the listener. Because the dialog is cancelable, the back key and
        // taps outside also close it without a callback.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        d.setCancelable(true);
        d.show();
    }

    /**
     * The selected state uses a white label, and the unselected state uses opaque dark gray (ARGB
     * 0xFF374151). Both are set together with the background so that a reused button never keeps
     * the other state's color.
     */
    private static void setChoiceStyle(Button btn, boolean selected) {
        if (selected) {
            btn.setBackgroundResource(R.drawable.bg_choice_selected);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            btn.setBackgroundResource(R.drawable.bg_choice_normal);
            btn.setTextColor(0xFF374151);  // 深灰色
        }
    }

    /** 三选项弹窗 */
    public static void showChoiceDialog3(Context ctx, String title,
            String a, String b, String c, int current,
            final ChoiceListener listener) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_choice3);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        TextView tvT    = d.findViewById(R.id.dlg_title);
        final Button btnA = d.findViewById(R.id.dlg_choice_a);
        final Button btnB = d.findViewById(R.id.dlg_choice_b);
        final Button btnC = d.findViewById(R.id.dlg_choice_c);
        TextView btnCancel = d.findViewById(R.id.dlg_choice_cancel);
        tvT.setText(title);
        btnA.setText(a); 
        btnB.setText(b); 
        btnC.setText(c);
        setChoiceStyle(btnA, current == 0);
        setChoiceStyle(btnB, current == 1);
        // Only one button can be highlighted, since current matches at most one index from 0 to 2.
        setChoiceStyle(btnC, current == 2);
        View.OnClickListener lsn = new View.OnClickListener() {
            public void onClick(View v) {
                // The comparisons run in order, and any view that is neither A nor B counts as C.
                // For example, tapping btnC yields 2.
                int which = (v == btnA) ? 0 : (v == btnB) ? 1 : 2;
                d.dismiss();
                if (listener != null) listener.onChoice(which);
            }
        };
        btnA.setOnClickListener(lsn);
        btnB.setOnClickListener(lsn);
        btnC.setOnClickListener(lsn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        d.setCancelable(true);
        d.show();
    }

    /** 四选项弹窗 */
    public static void showChoiceDialog4(Context ctx, String title,
            String a, String b, String c, String dd, int current,
            final ChoiceListener listener) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_choice4);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        TextView tvT = d.findViewById(R.id.dlg_title);
        final Button btnA = d.findViewById(R.id.dlg_choice_a);
        final Button btnB = d.findViewById(R.id.dlg_choice_b);
        final Button btnC = d.findViewById(R.id.dlg_choice_c);
        final Button btnD = d.findViewById(R.id.dlg_choice_d);
        TextView btnCancel = d.findViewById(R.id.dlg_choice_cancel);
        tvT.setText(title);
        btnA.setText(a); 
        btnB.setText(b); 
        btnC.setText(c); 
        btnD.setText(dd);
        setChoiceStyle(btnA, current == 0);
        setChoiceStyle(btnB, current == 1);
        setChoiceStyle(btnC, current == 2);
        // The same highlight rule applies here with indexes 0 to 3.
        setChoiceStyle(btnD, current == 3);
        View.OnClickListener lsn = new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping btnD falls through every comparison and yields 3.
                int which = (v == btnA) ? 0 : (v == btnB) ? 1 : (v == btnC) ? 2 : 3;
                d.dismiss();
                if (listener != null) listener.onChoice(which);
            }
        };
        btnA.setOnClickListener(lsn);
        btnB.setOnClickListener(lsn);
        btnC.setOnClickListener(lsn);
        btnD.setOnClickListener(lsn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        d.setCancelable(true);
        d.show();
    }

    /** 五选项弹窗 */
    public static void showChoiceDialog5(Context ctx, String title,
            String a, String b, String c, String dd, String e, int current,
            final ChoiceListener listener) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_choice5);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
            // 设置 Dialog 宽度为屏幕宽度的 92%，确保能容纳五个选项
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // The cast truncates: a 1080-pixel-wide screen gives 1080 * 0.92 = 993.6, so the
            // dialog is 993 pixels wide.
            int dialogWidth = (int)(screenWidth * 0.92);
            // The width is fixed while the height wraps its content. This runs after
            // setContentView, so the layout's own width does not override it.
            d.getWindow().setLayout(dialogWidth, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        TextView tvT = d.findViewById(R.id.dlg_title);
        final Button btnA = d.findViewById(R.id.dlg_choice_a);
        final Button btnB = d.findViewById(R.id.dlg_choice_b);
        final Button btnC = d.findViewById(R.id.dlg_choice_c);
        final Button btnD = d.findViewById(R.id.dlg_choice_d);
        final Button btnE = d.findViewById(R.id.dlg_choice_e);
        TextView btnCancel = d.findViewById(R.id.dlg_choice_cancel);
        tvT.setText(title);
        btnA.setText(a); 
        btnB.setText(b); 
        btnC.setText(c); 
        btnD.setText(dd);
        btnE.setText(e);
        setChoiceStyle(btnA, current == 0);
        setChoiceStyle(btnB, current == 1);
        setChoiceStyle(btnC, current == 2);
        setChoiceStyle(btnD, current == 3);
        setChoiceStyle(btnE, current == 4);
        View.OnClickListener lsn = new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping btnE falls through all four comparisons and yields 4.
                int which = (v == btnA) ? 0 : (v == btnB) ? 1 : (v == btnC) ? 2 : (v == btnD) ? 3 : 4;
                d.dismiss();
                if (listener != null) listener.onChoice(which);
            }
        };
        btnA.setOnClickListener(lsn);
        btnB.setOnClickListener(lsn);
        btnC.setOnClickListener(lsn);
        btnD.setOnClickListener(lsn);
        btnE.setOnClickListener(lsn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        d.setCancelable(true);
        d.show();
    }

    /** 输入弹窗，确认后回调输入内容 */
    public static void showInputDialog(Context ctx, String title,
            String hint, String defaultValue,
            final InputListener listener) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_input);
        if (d.getWindow() != null)
            d.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        TextView tvT     = d.findViewById(R.id.dlg_title);
        final EditText et = d.findViewById(R.id.dlg_input);
        Button btnOk     = d.findViewById(R.id.dlg_ok);
        Button btnCancel = d.findViewById(R.id.dlg_cancel);
        tvT.setText(title);
        et.setHint(hint);
        // A null or empty default leaves the field blank so the hint shows. Otherwise the cursor
        // goes to the end, so "abc" gets selection 3.
        if (defaultValue != null && defaultValue.length() > 0) {
            et.setText(defaultValue);
            et.setSelection(defaultValue.length());
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Input such as "  x " becomes "x". Input made only of spaces becomes "", which is
                // still passed to the listener with no check.
                String val = et.getText().toString().trim();
                d.dismiss();
                if (listener != null) listener.onInput(val);
            }
        });
        // Cancel, the back key and taps outside all close the dialog without calling the listener,
        // so the listener runs only for OK.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); }
        });
        d.setCancelable(true);
        d.show();
    }

    /**
     * which is the zero-based position of the tapped button among the text arguments, and it is
     * never the cancel button.
     */
    public static interface ChoiceListener { void onChoice(int which); }
    public static interface InputListener  { void onInput(String value); }

    /** 待显示的成功提示消息 */
    public static String pendingSuccessMsg = null;
}
