/*
 * Full-screen dialog for receiving documents from a computer over Wi-Fi, built through its
 * Builder. The Builder inflates the layout, shows the connected or not-connected panel from the
 * current Wi-Fi state and wires the buttons. The open button calls the open listener, switches to
 * the detail panel showing the device's Wi-Fi IP followed by :12345, and starts an endless sliding
 * progress animation. Each addTransferItem call adds a record to the list shown by the
 * RecyclerView. Once any record is present, dismiss asks for confirmation instead of closing.
 */
package com.bravizo.lib.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.NetworkUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.RecentDocCoverAdapter;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.service.WebService;

import java.util.ArrayList;
import java.util.List;

public class PcTransferDialog extends Dialog {

    /**
     * Records shown in the list; the same list object is handed to the adapter, and its size
     * decides whether dismiss closes at once.
     */
    private List<DocumentRecord> data = new ArrayList<>();

    private RecentDocCoverAdapter transferAdapter;

    private RecyclerView recyclerView;

    /**
     * Set only by Builder.create; a dialog made with a constructor alone has null contentView and
     * recyclerView, so addTransferItem and dismiss need a Builder-made dialog.
     */
    private View contentView;

    public PcTransferDialog(Context context) {
        super(context);
    }

    public PcTransferDialog(Context context, int themeResId) {
        super(context,themeResId);
    }

    private void refreshAdapter() {
        transferAdapter.notifyDataSetChanged();
    }

    private void initList() {
        // The adapter receives the data list itself, so later adds and the clear in dismiss change
        // the list it displays.
        transferAdapter = new RecentDocCoverAdapter(getContext(),data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(transferAdapter);
    }

    public void addTransferItem(DocumentRecord item) {
        // The first item hides the bottom info and shows the list; later calls just repeat the
        // same switch.
        contentView.findViewById(R.id.dialog_pc_transfer_detail_botto_info).setVisibility(View.GONE);
        contentView.findViewById(R.id.dialog_pc_transfer_detail_list_parent).setVisibility(View.VISIBLE);
        // Duplicates are skipped through equals-based contains, e.g. adding the same record twice
        // leaves one row, though setNewData still runs each time.
        if(!data.contains(item)){
            data.add(item);
        }
        transferAdapter.setNewData(data);
    }

    @Override
    public void dismiss() {
        // With records present the dialog stays open and shows the confirm panel; its two buttons
        // get new listeners on each dismiss call.
        if(data.size() > 0){
            contentView.findViewById(R.id.dialog_pc_transfer_confirm).setVisibility(View.VISIBLE);
            // Clearing the records first means a later dismiss would close at once; this button
            // then closes the dialog and stops the web service.
            contentView.findViewById(R.id.dialog_pc_transfer_confir_O000000O0O000OO0).setOnClickListener( v -> {
                ToastUtils.showToast(getContext(),"中断传输");
                data.clear();
                super.dismiss();
                WebService.stop(getContext());
            });

            // Only hides the panel, leaving the dialog open and the records kept.
            contentView.findViewById(R.id.dialog_pc_transfer_confir_OO0O0OO00O0O0O0O).setOnClickListener(v -> {
                contentView.findViewById(R.id.dialog_pc_transfer_confirm).setVisibility(View.GONE);
            });
        }else{
            super.dismiss();
            WebService.stop(getContext());
        }
        // The web service is stopped only when the dialog actually closes, not while it stays
        // open behind the confirm panel.
    }

    /**
     * Collects optional listeners before create builds the dialog; a listener left null leaves its
     * button with no click handler.
     */
    public static class Builder{

        private Context context;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnClickListener openClickListener;

        public Builder(Context context){
            this.context = context;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener){
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setOpenClickListener(DialogInterface.OnClickListener listener){
            this.openClickListener = listener;
            return this;
        }


        public PcTransferDialog create(){
            LayoutInflater inflater = (LayoutInflater) context . getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            // Uses the my_dialog theme; the window is stretched to full screen at the end of
            // create.
            PcTransferDialog dialog = new PcTransferDialog(context,R.style.my_dialog);

            dialog.contentView = inflater.inflate(R.layout.dialog_pc_transfer,null);
            dialog.setContentView(dialog.contentView);

            // The first panel shown depends on Wi-Fi at creation time; tapping the not-connected
            // panel checks again.
            if(!NetworkUtils.isWifiConnected(context)){
                dialog.contentView.findViewById(R.id.dialog_pc_transfer_connect).setVisibility(View.GONE);
                dialog.contentView.findViewById(R.id.dialog_pc_transfer_no_connect).setVisibility(View.VISIBLE);
            }else{
                dialog.contentView.findViewById(R.id.dialog_pc_transfer_no_connect).setVisibility(View.GONE);
                dialog.contentView.findViewById(R.id.dialog_pc_transfer_connect).setVisibility(View.VISIBLE);
            }

            // The SSID is read whether or not Wi-Fi is connected, and set on the connected panel's
            // text.
            String wifiSSID = NetworkUtils.getSSID(context);

            ((TextView)dialog.contentView.findViewById(R.id.dialog_pc_transfer_connect_wifi_txt)).setText(wifiSSID);

            dialog.recyclerView = dialog.contentView.findViewById(R.id.dialog_pc_transfer_list);
            // initList must run after recyclerView is assigned, since it sets the layout manager
            // and adapter on that view.
            dialog.initList();
            dialog.refreshAdapter();

            dialog.contentView.findViewById(R.id.dialog_pc_transfer_no_connect).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks Wi-Fi again on each tap: still off shows a toast, connected
                            // swaps in the connect panel.
                            if(!NetworkUtils.isWifiConnected(context)){
                                ToastUtils.showToast(context,"请检查WIFI连接");
                            }else{
                                dialog.contentView.findViewById(R.id.dialog_pc_transfer_no_connect).setVisibility(View.GONE);
                                dialog.contentView.findViewById(R.id.dialog_pc_transfer_connect).setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );

            if(negativeButtonClickListener != null){
                dialog.contentView.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss; with records present, dismiss only
                        // shows the confirm panel, so the dialog can stay open.
                        negativeButtonClickListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }

            if(openClickListener != null){
                dialog.contentView.findViewById(R.id.dialog_pc_transfer_open_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The open listener runs before the panels switch and the
                                // animation starts.
                                openClickListener.onClick(dialog,-4);
                                dialog.contentView.findViewById(R.id.dialog_pc_transfer_connect).setVisibility(View.GONE);
                                dialog.contentView.findViewById(R.id.dialog_pc_transfer_detail).setVisibility(View.VISIBLE);

                                ((TextView)dialog.contentView.findViewById(R.id.dialog_pc_transfer_local_ip_txt_red))
                                        .setText(NetworkUtils.getWifiIp(context) + ":12345");

                                // Slides transfer_progress_0 horizontally from the negative
                                // progress-width dimension to the half-width dimension over 3000
                                // ms, repeating forever; each press starts another animator.
                                ObjectAnimator transfer_progress_0_ny = ObjectAnimator.ofFloat(dialog.contentView.findViewById(R.id.transfer_progress_0),
                                        "translationX",
                                        -context.getResources().getDimension(R.dimen.dialog_pc_transfer_progress_width),
                                        context.getResources().getDimension(R.dimen.dialog_width_half)
                                );
                                transfer_progress_0_ny.setDuration(3000);
                                transfer_progress_0_ny.setRepeatCount(ObjectAnimator.INFINITE);
                                transfer_progress_0_ny.start();
                            }
                        }
                );
            }
            // Set after setContentView so the dialog window fills the screen in both directions.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            return dialog;
        }
    }

}
