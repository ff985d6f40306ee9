/*
 * Binds a list of strings to my_listview rows, each showing its string and a delete button tagged
 * with the row position. A click copies that tag into the shared pos field and asks for
 * confirmation using entry 67 of TrueEyeVehicle.messageSpin. Confirming deletes the file named by
 * the entry, then drops the row and refreshes the list. The list is the caller's own instance, so
 * removals show up there too.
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
 * List adapter for file names in the TrueEyeVehicle/Log folder; each row has a delete button that removes
 * both the file and the row.
 */
public class MyAdapter extends BaseAdapter {
    private Context context                     = null;
    private ArrayList<String> listStr           = null;
	private LayoutInflater inflater             = null;

	/**
	 * Holds the position of the last clicked button; the dialog reads it only when confirmed, so
	 * it must stay set between the click and the answer.
	 */
	int pos;
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnDelete:
           			// 현재 선택된 아이템의 위치
                    pos = (Integer)v.getTag();
        			AlertDialog.Builder  alertConDel = new AlertDialog.Builder(context);
        			alertConDel.setIcon(R.drawable.icon)
        			           .setTitle("NOTICE")
        			           .setMessage(TrueEyeVehicle.messageSpin.getItem(67).toString());
        			// The positive slot is labelled No and does nothing; deletion sits on the
        			// negative slot, which is labelled Yes.
        			alertConDel.setPositiveButton("No", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        				}
        			});
        			alertConDel.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        					// 파일 삭제
        					String ext_storage_path  = Environment.getExternalStorageDirectory().getAbsolutePath();
        					// The entry is used as a file name relative to TrueEyeVehicle/Log.
        					File aFile = new File(ext_storage_path +  "/TrueEyeVehicle/Log/" + listStr.get(pos).toString());
        					// The row is removed whatever delete returns.
        					aFile.delete();
        					
        					// Removing shifts later entries down: dropping row 2 of 5 makes the
        					// old row 3 the new row 2, and notifyDataSetChanged rebinds the rows
        					// so their tags match again.
        					listStr.remove(pos);
            				notifyDataSetChanged();
        				}
        			});
        			alertConDel.show();        	
                    break;
            }
        }
    };
    
    public MyAdapter(Context context, ArrayList<String> strings) {
        this.context = context;
        this.listStr = strings;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return listStr.size();
    }

    public String getItem(int position) {
        return listStr.get(position).toString();
    }

    /**
     * Swaps the list without notifying the view; the caller must call notifyDataSetChanged.
     */
    public void setArrayList(ArrayList<String> strings) {
        this.listStr = strings;
    }
    public ArrayList<String> getArrayList() {
    	return this.listStr;
    }
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // A recycled row is rebound in full, tags included, so its button points at its current
        // position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_listview, parent, false);
        }  
        //파일명 설정
        TextView tStr = (TextView)convertView.findViewById(R.id.fileName); 
        tStr.setTag(Integer.valueOf(pos));
        tStr.setText(listStr.get(pos).toString()); 

        // 삭제버튼
        Button btnDel = (Button)convertView.findViewById(R.id.btnDelete);
        btnDel.setTag(Integer.valueOf(pos));
        btnDel.setOnClickListener(btnClickListener);
       
        return convertView;
    }

    protected void finalize() throws Throwable {
    	this.inflater = null;
        this.listStr = null;
        this.context = null;
        super.finalize();
    };
    
}
