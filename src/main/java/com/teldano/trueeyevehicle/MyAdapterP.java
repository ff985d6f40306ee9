/*
 * Binds a list of strings to my_pushview rows, each with its text and a delete button tagged with
 * the row position. A click stores that tag in pos and asks for confirmation using entry 67 of
 * TrueEyeVehicle.messageSpin. Confirming removes only the list entry, touching no file, and
 * refreshes the view. Removals change the caller's list, since the adapter keeps the same
 * instance.
 */
package com.teldano.trueeyevehicle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapterP extends BaseAdapter {
    private Context context                     = null;
    private ArrayList<String> pushStr           = null;
	private LayoutInflater inflater             = null;

	/**
	 * Position of the last clicked row, read later by the Yes handler.
	 */
	int pos;
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnPDelete:
           			// 현재 선택된 아이템의 위치
                    pos = (Integer)v.getTag();
        			AlertDialog.Builder  alertConDel = new AlertDialog.Builder(context);
        			alertConDel.setIcon(R.drawable.icon)
        			           .setTitle("NOTICE")
        			           .setMessage(TrueEyeVehicle.messageSpin.getItem(67).toString());
        			// No is the positive button and does nothing; the removal is on the negative
        			// button, which is labelled Yes.
        			alertConDel.setPositiveButton("No", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        				}
        			});
        			alertConDel.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialoginterface, int i) {
        					// Later entries shift down by one, and the refresh reruns getView so
        					// each button's tag matches its new position.
        					pushStr.remove(pos);
            				notifyDataSetChanged();
        				}
        			});
        			alertConDel.show();        	
                    break;
            }
        }
    };
    
    public MyAdapterP(Context context, ArrayList<String> strings) {
        this.context = context;
        this.pushStr = strings;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        return pushStr.size();
    }

    public String getItem(int position) {
        return pushStr.get(position).toString();
    }

    /**
     * Replaces the list without refreshing the view; call notifyDataSetChanged afterwards.
     */
    public void setArrayList(ArrayList<String> strings) {
        this.pushStr = strings;
    }
    public ArrayList<String> getArrayList() {
    	return this.pushStr;
    }
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // Recycled rows get their text and tag set again, so a stale position never survives a
        // rebind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_pushview, parent, false);
        }  
        //메시지 설정
        TextView tStr = (TextView)convertView.findViewById(R.id.pushMsg); 
        tStr.setTag(Integer.valueOf(pos));
        tStr.setText(pushStr.get(pos).toString()); 

        // 삭제버튼
        Button btnDel = (Button)convertView.findViewById(R.id.btnPDelete);
        btnDel.setTag(Integer.valueOf(pos));
        btnDel.setOnClickListener(btnClickListener);
       
        return convertView;
    }

    protected void finalize() throws Throwable {
    	this.inflater = null;
        this.pushStr = null;
        this.context = null;
        super.finalize();
    };
    
}
