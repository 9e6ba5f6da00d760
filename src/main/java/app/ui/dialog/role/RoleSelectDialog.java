/*
 * Shows a dialog for choosing one role, or all roles, and applies that choice to the DianduMain
 * screen behind the listener once the dialog is dismissed. The constructor parses each role entry
 * into a RoleItem. One list of these items is shared by the adapter, the per-row checkboxes and
 * the select-all box: checking a row clears the other rows, and checking select-all clears every
 * row. The OK button copies the selection into currole. Every dismissal, Cancel included, then
 * runs the dismiss handler. When currole differs from the screen's role, that handler rewrites
 * each dialog line's recordState, refreshes the list and relabels the record button.
 */
package app.ui.dialog.role;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxgnyytbx.R;
import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;
import util.ExerciseUtils;
import app.ui.dialog.role.listener.DisableModeClickListener;
import app.ui.dialog.role.listener.ExercisePreparedListener;

import java.util.ArrayList;
import java.util.Locale;

public class RoleSelectDialog implements View.OnClickListener{
    /**
     * Declares no methods; the dismiss handler casts it to DianduRoleListener to reach the screen.
     */
    public interface  GameFinishListener {
    }

    public final GameFinishListener listener;
    public final Dialog dialog;
    public final View contentView;
    /**
     * Holds the chosen role: a role name, "All" for every role, or empty. OK writes it and the
     * dismiss handler reads it.
     */
    public String currole;
    public final ArrayList<RoleItem>roles;

    public final RoleAdapter adapter;
    public final CheckBox cbSelectAll;

    /**
     *角色选择界面
     *
     */
    public RoleSelectDialog(Context context, String curRole, ArrayList<String> rolelist, GameFinishListener listener) {
        currole =curRole;
        this.listener=listener;

        contentView = View.inflate(context, R.layout.dialog_selectrole, null);
        dialog=new Dialog(context, R.style.DialogTools);

        /**
         * 在消失的时候替换成新的角色。
         */
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // With a null listener the choice is never applied to any screen.
                if(listener!=null){
                    String newrole=currole;
                    // The listener must be a DianduRoleListener, because this cast is the only
                    // route to the DianduMain being updated.
                    DianduRoleListener l =(DianduRoleListener)listener;

                    // Nothing changes when the choice equals the screen's current role, so Cancel
                    // without a change does nothing. currentRole must be non-null for this
                    // comparison.
                    if(!l.dianduMain.currentRole.equals(newrole)){  //如果选择了另外一个角色
                        // An empty or null choice clears the role and turns recording off on every
                        // line.
                        if(TextUtils.isEmpty(newrole)) {
                            l.dianduMain.currentRole = "";
                            if(l.dianduMain.section.dialogdatalist!=null) {
                                for (int i = 0; i < l.dianduMain.section.dialogdatalist.size(); i++) {
                                    l.dianduMain.section.dialogdatalist.get(i).recordState = 0;
                                }
                                l.dianduMain.adapter.notifyDataSetChanged();
                            }
                        }
                        else{
                            // Accepts both spellings, although OK only ever writes "All"; "ALL"
                            // can arrive only as the initial role.
                            if(newrole.equals("All") || newrole.equals("ALL"))
                            {//选择了所有角色
                                l.dianduMain.currentRole = newrole;
                                if(l.dianduMain.section.dialogdatalist!=null) {
                                    for (int i = 0; i < l.dianduMain.section.dialogdatalist.size(); i++) {
                                        l.dianduMain.section.dialogdatalist.get(i).recordState = 1;
                                    }
                                    l.dianduMain.adapter.notifyDataSetChanged();
                                    // Posted to the list view so it runs after this callback has
                                    // finished, following the adapter refresh.
                                    l.dianduMain.listView.post(new ExercisePreparedListener(l));
                                }
                                Toast.makeText(l.dianduMain.activity,"请您点击发言的右上角录音图标进行跟读。",Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                l.dianduMain.currentRole = newrole;
                                if(l.dianduMain.section.dialogdatalist!=null) {
                                    // Ends as the index of the last line spoken by the role, or
                                    // stays -1 when the role has no lines.
                                    int idx=-1;
                                    for (int i = 0; i < l.dianduMain.section.dialogdatalist.size(); i++) {
                                        DianduMain.DianduDialogLine dg=l.dianduMain.section.dialogdatalist.get(i);
                                        if(newrole.equals(dg.roleName)) {
                                            dg.recordState = 1;
                                            idx=i;
                                        }
                                        else
                                            dg.recordState = 0;
                                    }
                                    l.dianduMain.adapter.notifyDataSetChanged();
                                    if(idx>=0) {
                                        // Skipped when the role has no lines, so no runnable
                                        // receives an index of -1.
                                        l.dianduMain.listView.post(new DisableModeClickListener(l, idx));
                                    }
                                }
                                Toast.makeText(l.dianduMain.activity,  ExerciseUtils.appendTwoAndString(ExerciseUtils.newBuilder("请您点击“"), l.dianduMain.currentRole,"”发言的右上角录音图标跟读。"),Toast.LENGTH_LONG).show();
                            }
                        }
                        // An empty role gives the label "我来读" with nothing appended.
                        l.dianduMain.recordButton.setText(String.format(Locale.getDefault(),"我来读%s",l.dianduMain.currentRole));
                    }
                }
            }
        });

        Button btok = contentView.findViewById(R.id.btOK);
        Button btcancel = contentView.findViewById(R.id.btCancel);
        ListView lv = contentView.findViewById(R.id.lvRoles);
        cbSelectAll = contentView.findViewById(R.id.cbSelectAll);
        // The select-all box starts checked only when the incoming role is "All" or "ALL".
        cbSelectAll.setChecked("All".equals(currole)||"ALL".equals(currole));
        btok.setOnClickListener(this);
        btcancel.setOnClickListener(this);
        roles =new ArrayList();
        for(int i=0;i<rolelist.size();i++)
        {
            // 每项格式为 “角色名/角色说明”
            String rl=rolelist.get(i);
            RoleItem roleItem=new RoleItem();
            // Each entry must contain "/", otherwise indexOf returns -1 and substring throws. For
            // example, "A/B/C" gives the name "A" and the info "B/C".
            roleItem.roleName=rl.substring(0, rl.indexOf("/"));
            roleItem.roleInfo=rl.substring(rl.indexOf("/")+1);
            // A null curRole makes this false, so no row starts checked.
            roleItem.selected=roleItem.roleName.equals(curRole);
            roles.add(roleItem);
        }
        adapter =new RoleAdapter(context,roles);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking select-all leaves every row cleared, so pressing OK then keeps the
                // previous role.
                if(isChecked){
                    for(int i=0;i<roles.size();i++)
                        roles.get(i).selected=false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * One role row: the name that is matched against each line's roleName, the description text,
     * and the checkbox state.
     */
    public static class RoleItem{
        public String roleName="";
        public String roleInfo="";
        public boolean selected=false;
    }
    /**
     * Shares the dialog's roles list, so changes made to the items show up after
     * notifyDataSetChanged.
     */
    public class RoleAdapter extends BaseAdapter{
        public final ArrayList<RoleItem> roles;
        public LayoutInflater inflater;
        public RoleAdapter(Context context , ArrayList<RoleItem> rolelist){
            roles =rolelist;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return roles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captured by the click handler so it can skip clearing this row while it clears the
            // others.
            final int pos=position;
            RoleViewHolder holder;
            final RoleItem item = roles.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_selectrole, parent, false);
                holder = new RoleViewHolder();
                holder.checkBox = convertView.findViewById(R.id.cbSelect);
                holder.name = convertView.findViewById(R.id.tvrolename);
                holder.info = convertView.findViewById(R.id.tvroleinfo);
                convertView.setTag(holder);
            } else {
                holder = (RoleViewHolder) convertView.getTag();
            }

            holder.name.setText(item.roleName);
            holder.info.setText(item.roleInfo);

            holder.checkBox.setChecked(item.selected);
            // A new handler is attached on every bind, so a recycled row always acts on the item
            // it currently shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb=(CheckBox)v;
                    boolean zt=cb.isChecked();
                    item.selected=zt;
                    cb.setChecked(zt);
                    // Checking a row unchecks select-all and every other row. Unchecking a row
                    // changes nothing else, which can leave no row selected.
                    if(zt){
                        cbSelectAll.setChecked(false);
                        for(int i=0;i<RoleSelectDialog.this.roles.size();i++){
                            if(i!=pos)
                                RoleSelectDialog.this.roles.get(i).selected=false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

         public class RoleViewHolder {
            public CheckBox checkBox;
            public TextView name;
            public TextView info;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btOK){
            // Select-all takes precedence over any checked row.
            if(cbSelectAll.isChecked()){
                this.currole="All";
            }else{
                // The last selected row wins. If no row is selected, currole keeps its previous
                // value.
                for(int i=0;i<roles.size();i++){
                    if(roles.get(i).selected){
                        this.currole=roles.get(i).roleName;
                    }
                }
            }
            dialog.dismiss();
        }
        // Cancel reaches this step only, dismissing without changing currole. After OK, the dialog
        // has already been dismissed.
        if (dialog != null&&dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
