/*
 * Turns two parallel arrays, service names and logo drawable ids, into list rows for picking a
 * cloud service. getView pairs the name and the image that sit at the same index.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.util.Arrays;
import java.util.List;

public class CloudServiceAdapter
  extends ArrayAdapter<String>
{
  private List<Integer> serviceImages;
  private List<String> serviceNames;
  private LayoutInflater inflater;

  public CloudServiceAdapter(Context context, int textViewResourceId, String[] objects, Integer[] images)
  {
    super(context, textViewResourceId, objects);
    // The images array must be at least as long as objects, or getView throws for positions past
    // its end.
    this.serviceImages = Arrays.asList(images);
    this.serviceNames = Arrays.asList(objects);
    inflater = ((LayoutInflater)context.getSystemService("layout_inflater"));
  }

  @Override
public View getView(int position, View convertView, ViewGroup parent) {
    // A fresh row is inflated on every call and convertView is ignored, so rows are never
    // recycled.
    View row = inflater.inflate(R.layout.cloud_select, null);
    
    TextView cloudServiceName = (TextView)row.findViewById(R.id.text1);
    
    ImageView cloudServiceLogo = (ImageView)row.findViewById(R.id.cloudServiceLogo);

    cloudServiceName.setText((CharSequence)serviceNames.get(position));
    cloudServiceLogo.setImageResource(((Integer)serviceImages.get(position)).intValue());
    
		// Below SDK level 11 the row is forced to a white background with black text.
		if (DeviceInfo.getSdkVersion() < 11) {
			row.setBackgroundColor(Color.WHITE);
			cloudServiceName.setTextColor(Color.BLACK);
		}

    return row;
  }
}
