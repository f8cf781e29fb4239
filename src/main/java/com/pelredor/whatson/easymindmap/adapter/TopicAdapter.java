package com.pelredor.whatson.easymindmap.adapter;

import android.content.Context;

import com.pelredor.whatson.easymindmap.ImportFileActivity;

import java.util.List;

/**
 * 推送主题列表：fname 为主题名，isCheck 为是否订阅；行与待导入文件列表相同
 */
public class TopicAdapter extends FileListAdapter {

	public TopicAdapter(Context context, List<ImportFileActivity.FObj> objects) {
		super(context, objects);
	}
}
