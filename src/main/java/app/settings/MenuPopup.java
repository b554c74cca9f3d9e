/*
 * Shows one of several button menus from a shared popup layout, chosen by menuType, and reports
 * taps to a Handler.Callback. Six sections are hidden first, then the chosen one is made visible.
 * Each direct Button child in it gets a listener that closes the popup and calls
 * handleButtonClick. A menuType outside 1 to 8 returns before anything is shown.
 */
package app.settings;

import ui.PopupBuilder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public abstract class MenuPopup {
    /**
     * Menu type codes compared against menuType. They are public and not final, so reassigning one
     * changes which section that value selects.
     */
    public static int typeFirst = 1;
    public static int typeSecond = 2;
    public static int typeThird = 3;
    public static int typeFourth = 4;
    public static int typeFifth = 5;
    public static int typeSixth = 6;
    public static int typeSeventh = 7;
    public static int typeEighth = 8;

    /**
     * obj defaults to an empty string and holds the button text only for Button views, so the
     * callback can tell taps apart by id in arg1 or by label in obj. The result is always true.
     */
    public static boolean handleButtonClick(View v, Handler.Callback call){
        Handler h = new Handler( call);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = "";
        if(v instanceof Button){
            msg.obj = ((Button) v).getText().toString();
        }
        h.sendMessage(msg);
        return true;
    }

    public static void showMenuPopup(Activity activity, View buttonView, String description, int menuType, Handler.Callback call){

        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.window_layout_menu);

        View popupView = popupBuilder.getContentView();
        PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(description);

        ((LinearLayout) popupView.findViewById(R.id.startLayout)).setVisibility(View.GONE);
        ((LinearLayout) popupView.findViewById(R.id.resultLayout)).setVisibility(View.GONE);
        ((LinearLayout) popupView.findViewById(R.id.trackListLayout)).setVisibility(View.GONE);

        ((LinearLayout) popupView.findViewById(R.id.selectLayout)).setVisibility(View.GONE);
        ((LinearLayout) popupView.findViewById(R.id.unSelectLayout)).setVisibility(View.GONE);
        ((LinearLayout) popupView.findViewById(R.id.dbLayout)).setVisibility(View.GONE);

        // Stays null only if a findViewById below finds no view; the null check then skips showing
        // the popup.
        LinearLayout menuLayout = null;

        if(menuType == typeFirst){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.startLayout));
        } else if(menuType == typeSecond){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.resultLayout));

        }else if (menuType == typeThird){
            // Type three reuses the result section but hides makeOrderCopy inside it.
            menuLayout =((LinearLayout) popupView.findViewById(R.id.resultLayout));
            popupView.findViewById(R.id.makeOrderCopy).setVisibility(View.GONE);

        }else if (menuType == typeFourth){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.trackListLayout));
        }else  if (menuType == typeFifth){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.selectLayout));
        } else  if (menuType == typeSixth){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.unSelectLayout));
        }else if( menuType == typeSeventh){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.mapLayout));
        } else if( menuType == typeEighth){
            menuLayout=((LinearLayout) popupView.findViewById(R.id.dbLayout));
        }else {
            return;
        }
        if(menuLayout!=null) {
            menuLayout.setVisibility(View.VISIBLE);
            // Only type two wires makeOrderCopy directly; the loop below reaches only direct
            // Button children of the section.
            if (menuType == typeSecond) {
                popupView.findViewById(R.id.makeOrderCopy).setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        handleButtonClick(view, call);
                    }
                });
            }
            // Non-Button children, such as labels or nested layouts, get no listener.
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                if(menuLayout.getChildAt(i) instanceof Button) {
                    menuLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            handleButtonClick(v, call);
                        }
                    });
                }
            }
            int px  = ViewStyler.getPopupPadding(activity);
            popupBuilder.show(activity, buttonView, px);
        }
    }
}
