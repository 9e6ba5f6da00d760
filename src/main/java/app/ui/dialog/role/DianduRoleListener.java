/*
 * Holds the DianduMain reading screen so the role dialog's dismiss handler can update that screen.
 */
package app.ui.dialog.role;

import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;

public class DianduRoleListener implements RoleSelectDialog.GameFinishListener{
    public final DianduMain dianduMain;

    public DianduRoleListener(final DianduMain dianduMain)
    {
        this.dianduMain=dianduMain;
    }
}
