/*
 * Displays DataGuruSiswa entries in a RecyclerView, one view_guru_siswa row each. Every row has a
 * circular image and text from getNis, getNama, getStatus and getNilai. The caller's list is used
 * directly. add and remove edit it and notify the exact position. onBindViewHolder fills a
 * recycled holder from the entry at the bound position.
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
import com.jalrinia.cbtapp.data.DataGuruSiswa;
import com.jalrinia.cbtapp.utils.Module;

import java.util.List;

public class AdapterGuruSiswa extends RecyclerView.Adapter<AdapterGuruSiswa.ViewHolder> {

    private Context mContext;
    private List<DataGuruSiswa> mDataSet;
    Module mdl = new Module();

    public AdapterGuruSiswa(Context context, List<DataGuruSiswa> mData) {
        this.mContext = context;
        this.mDataSet = mData;
    }

    /**
     * The insert comes before notifyItemInserted. The position must lie between 0 and the list
     * size, or List.add throws.
     */
    public void add(int position, DataGuruSiswa item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Finds the first equal entry. A missing item yields -1, and remove(-1) throws, so only items
     * already in the list may be passed.
     */
    public void remove(DataGuruSiswa item) {
        int position = mDataSet.indexOf(item);
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public AdapterGuruSiswa.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_guru_siswa, parent, false);
        return new AdapterGuruSiswa.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterGuruSiswa.ViewHolder holder, final int position) {

        // Circular crop is applied, and the default_profile drawable replaces the image when
        // loading fails.
        Glide.with(holder.imgIcon.getContext())
                .load(mDataSet.get(position).getMapel())
                .apply(RequestOptions
                        .circleCropTransform()
                        .error(R.drawable.default_profile)
                )
                .into(holder.imgIcon);

        // Every text view is set on each bind, so a recycled row never keeps values from an
        // earlier entry.
        holder.txtNoid.setText(mDataSet.get(position).getNis());
        holder.txtNama.setText(mDataSet.get(position).getNama());
        holder.txtStatus.setText(mDataSet.get(position).getStatus());
        holder.txtNilai.setText(mDataSet.get(position).getNilai());
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Looks up the row's five views once, so that later binds of a recycled holder reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgIcon;
        TextView txtNoid, txtNama, txtNilai, txtStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            txtNoid = (TextView) itemView.findViewById(R.id.txtNoid);
            txtNama = (TextView) itemView.findViewById(R.id.txtNama);
            txtNilai = (TextView) itemView.findViewById(R.id.txtNilai);
            txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
        }
    }
}
