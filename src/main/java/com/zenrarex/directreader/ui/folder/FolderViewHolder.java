/*
 * Plain holder of one folder list row's views, with public fields set directly by its user and no
 * logic of its own.
 */
package com.zenrarex.directreader.ui.folder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class FolderViewHolder {
	public TextView title;
	public TextView summary;
	public TextView ext;
	public ImageView icon;
	public ImageView bookmarkIcon;
	public Button cloudButton;
}
