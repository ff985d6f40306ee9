/*
 * Binds a list of strings to my_vlistview rows, each showing its name and a button tagged with the
 * row position. A click stores that tag in the shared pos field and opens a confirmation dialog
 * using entry 67 of TrueEyeVehicle.messageSpin. The Yes handler, on the negative slot, deletes the
 * matching file under TrueEye and only then drops the row. The adapter keeps the caller's list
 * instance, so the caller sees the removal.
 */
package com.teldano.trueeyevehicle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * List adapter for video file names in the TrueEye folder; despite the btnVSave id, its
 * button deletes the file and the row.
 */
public class MyAdapterV extends BaseAdapter {
    private Context context                     = null;
    private ArrayList<String> plistStr           = null;
	private LayoutInflater inflater             = null;

	/**
	 * Last clicked position, set on click and read when Yes is pressed.
	 */
	int pos;
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnVSave:
           			// 현재 선택된 아이템의 위치
                    pos = (Integer)v.getTag();
        			AlertDialog.Builder  alertConDel = new AlertDialog.Builder(context);
        			alertConDel.setIcon(R.drawable.icon)
        			           .setTitle("NOTICE")
        			           .setMessage(TrueEyeVehicle.messageSpin.getItem(67).toString());
        			// No sits in the positive slot and does nothing, so cancelling leaves both the
        			// file and the row.
        			alertConDel.setPositiveButton("No", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        				}
        			});
        			alertConDel.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        					// 파일 삭제
        					String ext_storage_path  = Environment.getExternalStorageDirectory().getAbsolutePath();
        					// The entry is used as a file name relative to TrueEye; the list
        					// entry is removed only once the file is deleted.
        					File file = new File(ext_storage_path +  "/TrueEye/" + plistStr.get(pos).toString());
        					if (!file.delete())
        						return;
        					
        					// Dropping a row shifts later entries down by one: removing index 1
        					// from four entries makes the old index 2 the new index 1, and the
        					// refresh rebinds each visible row with its new tag.
        					plistStr.remove(pos);
            				notifyDataSetChanged();
        				}
        			});
        			alertConDel.show();        	
                    break;
            }
        }
    };
    
    public MyAdapterV(Context context, ArrayList<String> strings) {
        this.context = context;
        this.plistStr = strings;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        return plistStr.size();
    }

    public String getItem(int position) {
        return plistStr.get(position).toString();
    }

    /**
     * Swaps the list without notifying; the caller must refresh the view.
     */
    public void setArrayList(ArrayList<String> strings) {
        this.plistStr = strings;
    }
    public ArrayList<String> getArrayList() {
    	return this.plistStr;
    }
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // Recycled rows are rebound in full, text and tag, so a reused row never keeps an old
        // position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_vlistview, parent, false);
        }  
        //파일명 설정
        TextView tStr = (TextView)convertView.findViewById(R.id.vfileName); 
        tStr.setTag(Integer.valueOf(pos));
        tStr.setText(plistStr.get(pos).toString()); 

        // 삭제버튼
        Button btnDel = (Button)convertView.findViewById(R.id.btnVSave);
        btnDel.setTag(Integer.valueOf(pos));
        btnDel.setOnClickListener(btnClickListener);
       
        return convertView;
    }

    protected void finalize() throws Throwable {
    	this.inflater = null;
        this.plistStr = null;
        this.context = null;
        super.finalize();
    };
    
}
