// Stand-in for the maker's base library com.appmysite.baselibrary.posts.AMSFilterModel (not served):
// one filter group or value (id, name, selected-count, sub-values, selected flag); also used for a
// post's category and tag chips.
package com.appmysite.baselibrary.posts;

import java.util.ArrayList;

public class AMSFilterModel {
    private String itemId;
    private String itemName;
    private int size;
    private ArrayList<AMSFilterModel> itemList;
    private boolean selected;

    public String getItemId() { return itemId; }
    public void setItemId(String value) { itemId = value; }
    public String getItemName() { return itemName; }
    public void setItemName(String value) { itemName = value; }
    public int getSize() { return size; }
    public void setSize(int value) { size = value; }
    public ArrayList<AMSFilterModel> getItemList() { return itemList; }
    public void setItemList(ArrayList<AMSFilterModel> value) { itemList = value; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean value) { selected = value; }
}
