/*
 * Builds the server page of the developer settings. It holds an enable box, five server slots, and
 * a web link box with a text field. Each slot is a check box plus a button labelled ip,port,desc,
 * and only one slot may be checked at a time. Every widget writes its value into the server
 * section of the IniSettings as soon as the user changes it. The slots are stored as one string of
 * five entries separated by semicolons, rebuilt from all button labels on each edit or delete. The
 * chosen slot is stored as its index.
 */
package com.teltanor.etrade.th.developer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.IniSettings;

public final class ServerSettingPage extends SettingPage {
    Context       context;           // context
    IniSettings   settings;          // ini setting

    /**
     * Array position is the slot number: box i, button i and entry i of the stored server list
     * belong together.
     */
    CheckBox[]    serverCheckBoxes;  // 0,1,2,3,4 server check boxes
    Button[]      serverButtons;     // 0,1,2,3,4 server buttons

    CheckBox      webLinkCheckBox;   //web_link check box
    EditText      webLinkEdit;       //web_link edit text

    // constructor
    public ServerSettingPage(Context context, IniSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final String getTitle() {
        return this.context.getResources().getString(R.string.developer_page_name_server);
    }

    @Override
    public final View createView() {
        View view = LayoutInflater.from(this.context).inflate(R.layout.developer_setting_server, null, false);
        CheckBox enableCheckBox = (CheckBox) view.findViewById(R.id.enable);
        // Only the text true, in any case, counts as enabled, and a missing key reads as false.
        // The listener is attached after this setChecked, so restoring the state writes nothing
        // back.
        enableCheckBox.setChecked(this.settings.getString(SettingKeys.serverSectionKey, SettingKeys.enableKey, "false").equalsIgnoreCase("true"));
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.enableKey, isChecked ? "true" : "false");
            }
        });

        // server check boxes: only one may be selected
        this.serverCheckBoxes = new CheckBox[5];
        this.serverCheckBoxes[0] = (CheckBox)view.findViewById(R.id.cbx1);
        this.serverCheckBoxes[1] = (CheckBox)view.findViewById(R.id.cbx2);
        this.serverCheckBoxes[2] = (CheckBox)view.findViewById(R.id.cbx3);
        this.serverCheckBoxes[3] = (CheckBox)view.findViewById(R.id.cbx4);
        this.serverCheckBoxes[4] = (CheckBox)view.findViewById(R.id.cbx5);
        // These are click listeners, not checked-change listeners, so the setChecked calls made in
        // code, here and during restore below, never trigger a save.
        for (int i=0; i<this.serverCheckBoxes.length; i++) {
            this.serverCheckBoxes[i].setOnClickListener(new View.OnClickListener(){

                @Override
                public final void onClick(View clicked) {
                    // A check box has already toggled when onClick runs. So selection becomes the
                    // clicked index if the box is now checked, and stays -1 if the tap unchecked
                    // it. For example, tapping the third box saves 2, and tapping it again saves
                    // -1.
                    int selection = -1;
                    for (int i=0; i<ServerSettingPage.this.serverCheckBoxes.length; i++) {
                        if (clicked != ServerSettingPage.this.serverCheckBoxes[i]) {
                            ServerSettingPage.this.serverCheckBoxes[i].setChecked(false);
                        } else {
                            if (((CheckBox)clicked).isChecked())
                                selection = i;
                        }
                    }
                    ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.serverIndexKey, Integer.toString(selection));
                }

            });
        }

        // server buttons: each opens an editor for "ip,port,desc"
        this.serverButtons = new Button[5];
        this.serverButtons[0] = (Button)view.findViewById(R.id.btn1);
        this.serverButtons[1] = (Button)view.findViewById(R.id.btn2);
        this.serverButtons[2] = (Button)view.findViewById(R.id.btn3);
        this.serverButtons[3] = (Button)view.findViewById(R.id.btn4);
        this.serverButtons[4] = (Button)view.findViewById(R.id.btn5);
        for (int i=0; i<this.serverButtons.length; i++) {
            this.serverButtons[i].setOnClickListener(new View.OnClickListener(){
                @Override
                public final void onClick(final View clicked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerSettingPage.this.context);
                    LayoutInflater inflater = LayoutInflater.from(ServerSettingPage.this.context);
                    final View dialogView = inflater.inflate(R.layout.developer_setting_server_input, null, false);

                    String text = ((Button)clicked).getText().toString();
                    // split drops trailing empty fields, so an empty label gives one empty field
                    // and a,b, gives two. Each edit field is filled only when its field exists.
                    String[] datas = text.split(",");
                    if (datas.length>0)
                        ((EditText)dialogView.findViewById(R.id.et_ip)).setText(datas[0]);
                    if (datas.length>=2)
                        ((EditText)dialogView.findViewById(R.id.et_port)).setText(datas[1]);
                    if (datas.length>=3)
                        ((EditText)dialogView.findViewById(R.id.et_desc)).setText(datas[2]);

                    builder.setView(dialogView);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which){
                            // Commas and semicolons are stripped because they separate fields and
                            // servers in the stored string; left in, they would shift fields on
                            // the next load.
                            String ip = ((EditText)dialogView.findViewById(R.id.et_ip)).getText().toString().replaceAll(",", "").replaceAll(";", "").trim();
                            String port = ((EditText)dialogView.findViewById(R.id.et_port)).getText().toString().replaceAll(",", "").replaceAll(";", "").trim();
                            String desc = ((EditText)dialogView.findViewById(R.id.et_desc)).getText().toString().replaceAll(",", "").replaceAll(";", "").trim();
                            // All three values are required. On a blank one the toast shows and
                            // nothing is saved, though the dialog still closes as a positive
                            // button does.
                            if (ip.equals("") || port.equals("") || desc.equals("")) {
                                ToastUtil.makeToast(ServerSettingPage.this.context, "Input data error").show();
                                return;
                            }
                            ((Button)clicked).setText(ip+","+port+","+desc);
                            // save all servers as "ip,port,desc;ip,port,desc;..."
                            String allServer = "";
                            // Rebuilds all five slots from the current labels, writing ,, for an
                            // empty one to keep positions. For example, only slot 1 set to h,80,A
                            // gives h,80,A;,,;,,;,,;,, .
                            for (int i=0; i<ServerSettingPage.this.serverButtons.length; i++) {
                                String button = ServerSettingPage.this.serverButtons[i].getText().toString();
                                if (button.equals(""))
                                    button = ",,";
                                // The first slot starts the string and each later one is appended
                                // after a semicolon, so five slots always give four separators.
                                allServer = (i==0 ? "" : (allServer+";")) + button;
                            }
                            ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.serverKey, allServer);
                        }
                    });

                    // Delete clears only this button's label and rewrites the whole list the same
                    // way; the stored server index is not changed.
                    builder.setNeutralButton(R.string.del, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Button)clicked).setText("");

                            String allServer = "";
                            for (int i=0; i<ServerSettingPage.this.serverButtons.length; i++) {
                                String button = ServerSettingPage.this.serverButtons[i].getText().toString();
                                if (button.equals(""))
                                    button = ",,";
                                allServer = (i==0 ? "" : (allServer+";")) + button;
                            }
                            ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.serverKey, allServer);
                        }
                    });

                    // Cancel has an empty handler: the dialog closes and nothing is written.
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                }
            });
        }

        // server button data
        String allServer = this.settings.getString(SettingKeys.serverSectionKey, SettingKeys.serverKey, "");
        // Restores button labels from the stored list. Only the first five entries are read, and
        // an empty or ,, entry leaves the layout's own label in place.
        String[] arrays = allServer.split(";");
        for (int i=0; i<Math.min(arrays.length, this.serverCheckBoxes.length); i++) {
            String data = arrays[i].trim();
            if (!data.equals("") && !data.equals(",,"))
                this.serverButtons[i].setText(data);
        }

        // server index
        int serverIndex = Integer.parseInt(this.settings.getString(SettingKeys.serverSectionKey, SettingKeys.serverIndexKey, "-1"));
        // The stored index must parse as an integer. Values outside 0 to 4, including the default
        // -1, leave every box unchecked. This setChecked fires no click listener, so the index is
        // not written again.
        if (serverIndex>=0 && serverIndex<this.serverCheckBoxes.length)
            this.serverCheckBoxes[serverIndex].setChecked(true);


        //web_link check box
        this.webLinkCheckBox = (CheckBox) view.findViewById(R.id.enable_web_link);
        // As with the enable box, the state is restored before the listener is attached, so
        // loading triggers no save.
        String enableWeb = this.settings.getString(SettingKeys.serverSectionKey, SettingKeys.enableWebLinkKey, "false");
        this.webLinkCheckBox.setChecked(enableWeb.equalsIgnoreCase("true"));
        this.webLinkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.enableWebLinkKey, isChecked ? "true" : "false");
            }
        });

        //web_link edit text
        this.webLinkEdit = (EditText) view.findViewById(R.id.et_web_link);
        String webLinkValue = this.settings.getString(SettingKeys.serverSectionKey, SettingKeys.webLinkKey, "");
        // An empty stored link shows the built-in default link instead.
        if(webLinkValue.equals("")){
            this.webLinkEdit.setText("https://webots.example/AnywhereDoor");
        }else{
            this.webLinkEdit.setText(webLinkValue);
        }
        // Attached after setText, so the initial fill writes nothing.
        this.webLinkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // An empty field and the default link both store an empty value, so only a changed
                // link is kept. On the next load, the empty value brings the default back.
                if ( (!value.equals("")) && !value.equals("https://webots.example/AnywhereDoor") )
                    ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.webLinkKey, value);
                else
                    ServerSettingPage.this.settings.setString(SettingKeys.serverSectionKey, SettingKeys.webLinkKey, "");
            }
        });
        return view;
    }
}
