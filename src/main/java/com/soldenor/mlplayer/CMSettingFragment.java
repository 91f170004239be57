/*
 * Builds a settings screen out of four list views, each backed by its own SettingAdapter of
 * SettingItem rows, plus a separate logout text view. onCreateView inflates the layout, and
 * onActivityCreated then fills each adapter and binds it to its list; this relies on getView()
 * being non-null at that point. Each row's click listener reads and writes the CMSettings
 * singleton, edits that row's detail or check field, and calls notifyDataSetChanged so getView
 * redraws the row. The settings are saved in onPause.
 */
package com.soldenor.mlplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvoza.app.elearning.R;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;

public class CMSettingFragment extends BaseFragment {
    private SettingAdapter mAdapterPlayer = null;
    private SettingAdapter mAdapterSetting = null;
    private SettingAdapter mAdapterOther = null;
    private SettingAdapter mAdapterAbout = null;
    private SettingAdapter mAdapterLogout = null;

    /**
     * Plain data record for one row. index is the position the row was inserted at in its own
     * adapter; listeners use it to fetch the row back with getItem(index). type 0 shows an arrow
     * and makes the whole row clickable, type 1 shows an on/off checkbox that takes the click, and
     * any other value hides the button.
     */
    static class SettingItem {
        String name;//item名称
        String detail;//item内容
        int index;//item下标索引
        int type;//item风格类型:0-next/1-设置
        boolean check;//是否选中
        View.OnClickListener listener;//选择响应函数
    }

    //列表适配器
    public class SettingAdapter extends ArrayAdapter<SettingItem> {
        /**
         * Created once from the constructor's context and reused for every row inflated by
         * getView.
         */
        private LayoutInflater mInflater = null;

        public SettingAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Reuses convertView when the list recycles one, keeping the child views in a ViewHolder
         * stored as the view's tag so findViewById runs only on first inflation. item.detail is
         * read with length(), so every SettingItem must have a non-null detail; each row built
         * here sets it, with "" for rows that have no detail.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.li_setting, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.detail = (TextView) convertView.findViewById(R.id.detail);
                holder.settingbutton = (CheckBox) convertView.findViewById(R.id.settingbutton);
                holder.cutLine = convertView.findViewById(R.id.cut_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SettingItem item = getItem(position);
            holder.name.setText(item.name);

            //根据details有无值判断是否显示右对齐文本框
            if (item.detail.length() <= 0) {
                holder.detail.setVisibility(View.GONE);
            } else {
                holder.detail.setVisibility(View.VISIBLE);
                holder.detail.setText(item.detail);
            }

            //根据类型判断是否显示check框
            if (item.type == 0) {//next风格，框显示为‘>’箭头
                // Clears the checkbox's own background so that only the arrow drawable appears for
                // navigation rows.
                holder.settingbutton.setBackgroundResource(0);
                holder.settingbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.li_arrowright, 0, 0, 0);
                holder.settingbutton.setVisibility(View.VISIBLE);
            } else if (item.type == 1) {//设置风格
                // For toggle rows the on/off drawable is used, and the checked state is copied
                // from item.check on every bind so recycled views show the current value.
                holder.settingbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.but_onoff_fg, 0, 0, 0);
                holder.settingbutton.setChecked(item.check);
                holder.settingbutton.setVisibility(View.VISIBLE);
            } else {
                holder.settingbutton.setVisibility(View.GONE);
            }

            // Toggle rows attach the listener to the checkbox itself, so tapping it runs the
            // handler that flips the stored setting; all other rows make the whole row clickable.
            if (item.listener != null) {
                if (item.type == 1) {
                    holder.settingbutton.setOnClickListener(item.listener);
                } else {
                    convertView.setOnClickListener(item.listener);
                }
            }
            // Hides the divider under the last row only; with the three player rows, position 2
            // hides it and positions 0 and 1 show it.
            if (position == getCount() - 1) {
                holder.cutLine.setVisibility(View.GONE);
            } else {
                holder.cutLine.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView detail;
            CheckBox settingbutton;
            View cutLine;
        }
    }

    /**
     * The bundle becomes the fragment's arguments; onActivityCreated reads an optional "title"
     * string from it.
     */
    public static CMSettingFragment newInstance(Bundle bd) {
        CMSettingFragment f = new CMSettingFragment();
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.ui_setting, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String mTitle = null;
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
        }
        // A missing or empty "title" argument falls back to the default settings title.
        if (mTitle == null || mTitle.length() == 0) {
            setTitle(getString(R.string.setting));
        } else {
            setTitle(mTitle);
        }
        setLeftBack();
        setRightNaviNone();
        CMSettings set = CMSettings.GetInstance();

        //播放设置
        int index = 0;
        mAdapterPlayer = new SettingAdapter(getActivity(), R.layout.li_setting);
        SettingItem item;
        // The row is also held in a final local so the anonymous listener can capture it and read
        // its index later.
        final SettingItem itemRef;

        //缓冲时间
        itemRef = item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(R.string.buffertime);
        // Shows the current buffer time, e.g. a stored 60 becomes "<60" followed by the seconds
        // string and ">".
        item.detail = String.format("<%d%s>", set.GetBufTime(), getString(com.emm.sdk.R.string.second));
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMSettings set = CMSettings.GetInstance();
                int buftime = set.GetBufTime();

                // Offers five choices of 30, 60, 90, 120 and 150 seconds. sel becomes the choice
                // equal to the stored value; for example 90 gives i = 2. A stored value that
                // matches none leaves the first choice preselected.
                String[] strGroup = new String[5];
                int sel = 0;
                for (int i = 0; i < 5; i++) {
                    if ((i + 1) * 30 == buftime) {
                        sel = i;
                    }
                    strGroup[i] = (i + 1) * 30 + getString(com.emm.sdk.R.string.second);
                }

                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(getString(R.string.buffertime)).setSingleChoiceItems(strGroup, sel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reverses the mapping used to build the list: choice 3 gives (3 + 1) * 30
                        // = 120 seconds.
                        int buftime = (whichButton + 1) * 30;
                        CMSettings set = CMSettings.GetInstance();
                        set.SetBufTime(buftime);

                        // Fetches the row by its stored index, rewrites its detail from the value
                        // just stored, and then notifies the adapter so the list redraws with the
                        // new text.
                        SettingItem item = mAdapterPlayer.getItem(itemRef.index);
                        item.detail = String.format("<%d%s>", set.GetBufTime(), getString(com.emm.sdk.R.string.second));

                        dialog.dismiss();
                        mAdapterPlayer.notifyDataSetChanged();
                    }
                }).create().show();
            }
        };
        mAdapterPlayer.insert(item, index++);

        //播放模式
        final SettingItem itemRef1;
        itemRef1 = item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(R.string.playmode);
        // A stored play mode of 1 is shown as full; any other value is shown as common.
        item.detail = String.format("<%s>", set.GetPlayMode() == 1 ? getString(R.string.full) : getString(R.string.common));
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMSettings set = CMSettings.GetInstance();
                String[] strGroup = {getString(R.string.full), getString(R.string.common)};
                // Play mode is stored 1-based while dialog choices are 0-based, so mode 1
                // preselects choice 0. The choice is written back as 1 + whichButton.
                int playmode = set.GetPlayMode() - 1;
                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(getString(R.string.playmode)).setSingleChoiceItems(strGroup, playmode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CMSettings set = CMSettings.GetInstance();
                        set.SetPlayMode(1 + whichButton);

                        SettingItem item = mAdapterPlayer.getItem(itemRef1.index);
                        item.detail = String.format("<%s>", set.GetPlayMode() == 1 ? getString(R.string.full) : getString(R.string.common));

                        dialog.dismiss();
                        mAdapterPlayer.notifyDataSetChanged();
                    }
                }).create().show();
            }
        };
        mAdapterPlayer.insert(item, index++);

        //全屏模式
        final SettingItem itemRef2;
        itemRef2 = item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(R.string.fullscreenmode);
        // A full-screen mode of 1 means keep scale; any other value is shown as fill.
        item.detail = String.format("<%s>", set.GetFullScreenMode() == 1 ? getString(R.string.keepscale) : getString(R.string.fillfull));
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMSettings set = CMSettings.GetInstance();
                String[] strGroup = {getString(R.string.keepscale), getString(R.string.fillfull)};
                // Uses the same 1-based to 0-based shift as play mode: mode 2 preselects the fill
                // choice at index 1.
                int fullmode = set.GetFullScreenMode() - 1;
                new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(getString(R.string.fullscreenmode)).setSingleChoiceItems(strGroup, fullmode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CMSettings set = CMSettings.GetInstance();
                        set.SetFullScreenMode(1 + whichButton);

                        SettingItem item = mAdapterPlayer.getItem(itemRef2.index);
                        item.detail = String.format("<%s>", set.GetFullScreenMode() == 1 ? getString(R.string.keepscale) : getString(R.string.fillfull));

                        dialog.dismiss();
                        mAdapterPlayer.notifyDataSetChanged();
                    }
                }).create().show();
            }
        };
        mAdapterPlayer.insert(item, index++);

        // getView() returns the layout inflated in onCreateView, which has already run when
        // onActivityCreated is called.
        ListView lstPlayer = (ListView) getView().findViewById(R.id.listPlayer);
        lstPlayer.setAdapter(mAdapterPlayer);

        //用户设置
        index = 0;
        mAdapterSetting = new SettingAdapter(getActivity(), R.layout.li_setting);

        //新消息提醒
        final SettingItem itemb;
        itemb = item = new SettingItem();
        item.index = index;
        item.type = 1;
        item.name = getString(R.string.mewmsgprompt);
        item.detail = "";
        // Toggle rows take their initial checked state from the stored flag.
        item.check = set.GetNewContent();
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMGeneral generel = new CMGeneral();
                CMSettings set = CMSettings.GetInstance();
                // Flips the stored flag first, then copies it into the row, so the checkbox and
                // the setting agree after the redraw.
                set.SetNewContent(!set.GetNewContent());

                SettingItem item = mAdapterSetting.getItem(itemb.index);
                item.check = set.GetNewContent();
                mAdapterSetting.notifyDataSetChanged();
            }
        };
        mAdapterSetting.insert(item, index++);

        //是否摇一摇
        final SettingItem itemd;
        itemd = item = new SettingItem();
        item.index = index;
        item.type = 1;
        item.name = getString(R.string.ymove);
        item.detail = "";
        item.check = set.GetShake();
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMGeneral genner = new CMGeneral();
                CMSettings set = CMSettings.GetInstance();
                set.SetShake(!set.GetShake());

                SettingItem item = mAdapterSetting.getItem(itemd.index);
                item.check = set.GetShake();

                // Enabling shake starts the shared listener only when the device is not offline,
                // while disabling always stops it. Each call is skipped if the static listener on
                // CMMainUI has not been set.
                if (item.check) {
                    if (!genner.IsOffline()) {
                        if (CMMainUI.mShakeListerner != null) {
                            CMMainUI.mShakeListerner.start();
                        }
                    }
                } else {
                    if (CMMainUI.mShakeListerner != null) {
                        CMMainUI.mShakeListerner.stop();
                    }
                }

                mAdapterSetting.notifyDataSetChanged();
            }
        };
        mAdapterSetting.insert(item, index++);

        ListView lstSetting = (ListView) getView().findViewById(R.id.listSetting);
        lstSetting.setAdapter(mAdapterSetting);

        //其它设置
        index = 0;
        mAdapterOther = new SettingAdapter(getActivity(), R.layout.li_setting);
        //清除缓存
        CMGeneral general = new CMGeneral();
        item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(R.string.clearcache);
        item.detail = "";
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClearCache reports success as a boolean, which picks the success or failure
                // toast.
                if (CMGlobal.getInstance().ClearCache()) {
                    Toast.makeText(getActivity(), getText(R.string.clearcache_success).toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getText(R.string.clearcache_failed).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        mAdapterOther.insert(item, index++);

        item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(com.emm.sdk.R.string.update);
        item.detail = "";
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMGeneral generel = new CMGeneral();
                // Offline users get a network error toast; online the update screen downloads the
                // latest version at once.
                if (generel.IsOffline()) {
                    Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getActivity(), CMUpdateUI.class).putExtra("bAsk", false));
                }
            }
        };
        mAdapterOther.insert(item, index++);

        ListView lstOther = (ListView) getView().findViewById(R.id.listOther);
        lstOther.setAdapter(mAdapterOther);

        mAdapterAbout = new SettingAdapter(getActivity(), R.layout.li_setting);
        //关于
        index = 0;
        item = new SettingItem();
        item.index = index;
        item.type = 0;
        item.name = getString(R.string.about);
        item.detail = "";
        item.check = false;
        item.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the about screen as a dialog fragment through the host activity, so the
                // host must be a BaseActivity for this cast to succeed.
                CMAboutFragment fragment = CMAboutFragment.newInstance();
                ((BaseActivity) getActivity()).ShowDialogFragment(fragment);
            }
        };
        mAdapterAbout.insert(item, index++);
        ListView lstAbout = (ListView) getView().findViewById(R.id.listAbout);
        lstAbout.setAdapter(mAdapterAbout);

        //退出登录
        TextView logout = (TextView) getView().findViewById(R.id.logout);
        // Logout is a plain text view outside the lists, and tapping it asks for confirmation
        // through DoExit.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoExit();
            }
        });

    }

    /**
     * Shows a confirmation dialog. Only OK calls ExitAndClearPin with the current context, and the
     * cancel handler is empty, so cancelling just closes the dialog.
     */
    void DoExit() {
        new AlertDialog.Builder(getContext()).setIcon(R.drawable.icon).setTitle(getString(com.seldarex.emm.baseui.R.string.app_name)).setMessage(getString(R.string.exitapp)).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CMGlobal.getInstance().ExitAndClearPin(getContext());
            }
        }).setNegativeButton(getString(com.emm.sdk.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();
    }


    /**
     * Save runs whenever the fragment pauses, so the values written by the dialog and toggle
     * handlers above are saved at least at that point.
     */
    @Override
    public void onPause() {
        super.onPause();

        //保存设置
        CMSettings.GetInstance().Save();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getView() == null) {
            return;
        }
    }

}
