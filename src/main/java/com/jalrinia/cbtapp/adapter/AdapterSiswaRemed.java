/*
 * Lists DataRemed entries in a RecyclerView, reusing the view_siswa_jadwal row layout. For each
 * row it decides whether to show btnUjian, btnSinkron or neither, based on the entry's status, its
 * server and SQLite counts and its flags. Binding fills the row text and button state. The
 * ViewHolder forwards both button clicks with the current adapter position to the
 * DetailsAdapterListener given at construction. add and remove edit the shared caller list and
 * then notify that one position.
 */
package com.jalrinia.cbtapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.data.DataRemed;
import com.jalrinia.cbtapp.utils.Module;

import java.util.List;

public class AdapterSiswaRemed extends RecyclerView.Adapter<AdapterSiswaRemed.ViewHolder> {

    private Context mContext;
    private List<DataRemed> mDataSet;
    /**
     * Called from both click handlers without a null check, so it has to be set before rows can be
     * tapped.
     */
    public AdapterSiswaRemed.DetailsAdapterListener onClickListener;

    Module mdl = new Module();

    /**
     * Two callbacks, one per row button, each given the tapped view and the row's adapter
     * position.
     */
    public interface DetailsAdapterListener {
        void mulaiOnClick(View v, int position);

        void sinkronOnClick(View v, int position);
    }

    public AdapterSiswaRemed(Context context, List<DataRemed> mData, AdapterSiswaRemed.DetailsAdapterListener onClickListener) {
        this.mContext = context;
        this.mDataSet = mData;
        this.onClickListener = onClickListener;
    }

    /**
     * List.add throws unless position is between 0 and the current size. The notification follows
     * the insert so the new row is bound from the updated list.
     */
    public void add(int position, DataRemed item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Relies on indexOf, so the item must already be in the list; otherwise remove(-1) throws.
     */
    public void remove(DataRemed item) {
        int position = mDataSet.indexOf(item);
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public AdapterSiswaRemed.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_siswa_jadwal, parent, false);
        return new AdapterSiswaRemed.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterSiswaRemed.ViewHolder holder, final int position) {
        String status = mDataSet.get(position).getStatus();
        holder.txtMpel.setText(mDataSet.get(position).getMapel());
        holder.txtTanggal.setText(mdl.formatDateWithDay(mDataSet.get(position).getTanggal()));
        // Truncates to five characters, turning "08:15:00" into "08:15". A shorter string throws
        // StringIndexOutOfBoundsException.
        holder.txtJamMulai.setText(mDataSet.get(position).getJam_mulai().substring(0, 5));
        holder.txtJamAkhir.setText(mDataSet.get(position).getJam_akhir().substring(0, 5));

        int serverUjian = mDataSet.get(position).getJumlah_soal_server();
        int localUjian = mDataSet.get(position).getJumlah_soal_sqlite();

        // matches requires the entire status to equal "BELUM UJIAN", because the pattern holds no
        // regex metacharacters. Both button visibilities are assigned on every path, which a
        // reused holder needs.
        if (mDataSet.get(position).getStatus().matches("BELUM UJIAN")) {
            // Equal counts, such as 25 and 25, enable "MULAI UJIAN". Counts of 25 and 20 hide
            // btnUjian and fall to the sync check.
            if (mDataSet.get(position).getJumlah_soal_server() == mDataSet.get(position).getJumlah_soal_sqlite()) {
                holder.btnSinkron.setVisibility(View.GONE);
                holder.btnUjian.setVisibility(View.VISIBLE);
                holder.txtUjian.setText("MULAI UJIAN");
                holder.txtUjian.setTextColor(Color.parseColor("#4267b2"));
                holder.imgUjian.setImageResource(R.drawable.ic_fluent_play_24_regular);
                holder.imgUjian.setColorFilter(Color.parseColor("#4267b2"));

            } else {
                holder.btnUjian.setVisibility(View.GONE);
                // A zero getAktif_sinkron leaves the row with no button at all, while any nonzero
                // value reveals btnSinkron.
                if (mDataSet.get(position).getAktif_sinkron() == 0) {
                    holder.btnSinkron.setVisibility(View.GONE);
                } else {
                    holder.btnSinkron.setVisibility(View.VISIBLE);
                }
            }

        } else {
            holder.btnSinkron.setVisibility(View.GONE);
            holder.btnUjian.setVisibility(View.VISIBLE);

            // The value 1 labels the button "LIHAT HASIL". Anything else shows "SELESAI" with a
            // checkmark, both in the same colour.
            if (mDataSet.get(position).getIs_score_displayed() == 1) {
                holder.txtUjian.setText("LIHAT HASIL");
                holder.txtUjian.setTextColor(Color.parseColor("#66BB6A"));
                holder.imgUjian.setImageResource(R.drawable.ic_fluent_play_24_regular);
                holder.imgUjian.setColorFilter(Color.parseColor("#66BB6A"));
            } else {
                holder.txtUjian.setText("SELESAI");
                holder.txtUjian.setTextColor(Color.parseColor("#66BB6A"));
                holder.imgUjian.setImageResource(R.drawable.ic_fluent_checkmark_circle_24_regular);
                holder.imgUjian.setColorFilter(Color.parseColor("#66BB6A"));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtMpel, txtTanggal, txtJamMulai, txtJamAkhir, txtSinkron, txtUjian;
        LinearLayout btnSinkron, btnUjian;
        ImageView imgSinkron, imgUjian;

        public ViewHolder(View itemView) {
            super(itemView);
            txtMpel = (TextView) itemView.findViewById(R.id.txtMpel);
            txtTanggal = (TextView) itemView.findViewById(R.id.txtTanggal);
            txtJamMulai = (TextView) itemView.findViewById(R.id.txtJamMulai);
            txtJamAkhir = (TextView) itemView.findViewById(R.id.txtJamAkhir);
            btnSinkron = (LinearLayout) itemView.findViewById(R.id.btnSinkron);
            btnUjian = (LinearLayout) itemView.findViewById(R.id.btnUjian);

            txtUjian = (TextView) itemView.findViewById(R.id.txtUjian);
            txtSinkron = (TextView) itemView.findViewById(R.id.txtSinkron);

            imgUjian = (ImageView) itemView.findViewById(R.id.imgUjian);
            imgSinkron = (ImageView) itemView.findViewById(R.id.imgSinkron);

            // The position is fetched when the click happens, not captured at bind time, so it
            // stays correct after list changes. It may be RecyclerView.NO_POSITION during a
            // pending update.
            btnSinkron.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.sinkronOnClick(v, getAdapterPosition());
                }
            });

            btnUjian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.mulaiOnClick(v, getAdapterPosition());
                }
            });
        }
    }
}
