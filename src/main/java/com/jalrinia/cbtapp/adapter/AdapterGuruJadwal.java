/*
 * Displays a list of DataGuruJadwal entries in a RecyclerView, one view_guru_jadwal row each. The
 * adapter works on the caller's list directly. add and remove change that list and then report the
 * affected position to RecyclerView. onBindViewHolder reads the entry at the bound position and
 * fills the holder's cached views.
 */
package com.jalrinia.cbtapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.data.DataGuruJadwal;
import com.jalrinia.cbtapp.utils.Module;

import java.util.List;

public class AdapterGuruJadwal extends RecyclerView.Adapter<AdapterGuruJadwal.ViewHolder> {

    private Context mContext;
    /**
     * Shared with the caller, not copied.
     */
    private List<DataGuruJadwal> mDataSet;
    Module mdl = new Module();

    public AdapterGuruJadwal(Context context, List<DataGuruJadwal> mData) {
        this.mContext = context;
        this.mDataSet = mData;
    }

    /**
     * The list changes before the notification, so RecyclerView finds the new row when it rebinds.
     * The position must be from 0 to the current size, or List.add throws.
     */
    public void add(int position, DataGuruJadwal item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Acts on the first equal entry. The item must be present, because indexOf gives -1 for a
     * missing item and remove(-1) throws.
     */
    public void remove(DataGuruJadwal item) {
        int position = mDataSet.indexOf(item);
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public AdapterGuruJadwal.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_guru_jadwal, parent, false);
        return new AdapterGuruJadwal.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterGuruJadwal.ViewHolder holder, final int position) {

        // The image is cropped to a circle, and default_ujian is shown instead if the load fails.
        Glide.with(holder.imgIcon.getContext())
                .load(mDataSet.get(position).getMapel())
                .apply(RequestOptions
                        .circleCropTransform()
                        .error(R.drawable.default_ujian)
                )
                .into(holder.imgIcon);

        holder.txtMpel.setText(mDataSet.get(position).getMapel());
        holder.txtTanggal.setText(mdl.formatDate(mDataSet.get(position).getTanggal()));
        // Keeps only the first five characters, so "07:30:00" shows as "07:30". A value shorter
        // than five characters throws StringIndexOutOfBoundsException.
        holder.txtJamMulai.setText(mDataSet.get(position).getJam_mulai().substring(0, 5));
        holder.txtJamAkhir.setText(mDataSet.get(position).getJam_akhir().substring(0, 5));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgIcon;
        TextView txtMpel, txtTanggal, txtJamMulai, txtJamAkhir;

        public ViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            txtMpel = (TextView) itemView.findViewById(R.id.txtMpel);
            txtTanggal = (TextView) itemView.findViewById(R.id.txtTanggal);
            txtJamMulai = (TextView) itemView.findViewById(R.id.txtJamMulai);
            txtJamAkhir = (TextView) itemView.findViewById(R.id.txtJamAkhir);
        }
    }
}
