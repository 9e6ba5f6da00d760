/*
 * Plain record for one section: its id, page range, names and images, plus a list of dialog lines
 * that starts null.
 */
package com.nordetor.mjxgnyytbx.userdata;

import com.nordetor.mjxgnyytbx.columns.diandu.DianduMain;

import java.util.ArrayList;

public class SectionData {
    public int _id;
    public int page_start;
    public int page_end;
    public String sectionname;
    public String sectioncn;
    public String photo;
    public String photourl;

    public ArrayList<DianduMain.DianduDialogLine> dialogdatalist = null;
}
