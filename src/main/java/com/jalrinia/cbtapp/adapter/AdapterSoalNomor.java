/*
 * Shows one numbered cell per DataNomor entry. The number comes from row position plus one, the
 * outer card colour from aktif and the inner card colour from status. The caller's list is kept as
 * is, so changes must go through add and remove or be followed by a notify call. It sets no click
 * handling.
 */
package com.jalrinia.cbtapp.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.data.DataNomor;

import java.util.List;

//RecycleView
public class AdapterSoalNomor extends RecyclerView.Adapter<AdapterSoalNomor.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNomor;
        CardView cardSelect, cardItem;

        public ViewHolder(View itemView) {
            super(itemView);

            txtNomor = (TextView) itemView.findViewById(R.id.txtNomor);
            cardSelect = (CardView) itemView.findViewById(R.id.cardSelect);
            cardItem = (CardView) itemView.findViewById(R.id.cardItem);
        }
    }

    private List<DataNomor> mDataSet;

    public void add(int position, DataNomor item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * indexOf matches by reference identity, as DataNomor does not override equals; the item must
     * be in the list, since remove(-1) throws.
     */
    public void remove(DataNomor item) {
        int position = mDataSet.indexOf(item);
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    //konstraktor
    public AdapterSoalNomor(List<DataNomor> dataSet) {
        mDataSet  = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_nomor_soal, parent,false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // aktif 0 paints cardSelect white and 1 orange; any other value leaves the colour a
        // recycled holder had before.
        if (mDataSet.get(position).getAktif() == 0) {
            holder.cardSelect.setCardBackgroundColor(Color.parseColor("#ffffff"));
        }else if (mDataSet.get(position).getAktif() == 1) {
            holder.cardSelect.setCardBackgroundColor(Color.parseColor("#ff9a16"));
        }

        // The label is position + 1, so position 0 shows "1"; getNomor is not read.
        holder.txtNomor.setText("" + (position + 1));

        // status 0 is grey, 1 blue and 2 amber; other values keep the previous colour, as with
        // aktif.
        if (mDataSet.get(position).getStatus() == 0) {
            holder.cardItem.setCardBackgroundColor(Color.parseColor("#65676b"));
        }else if (mDataSet.get(position).getStatus() == 1) {
            holder.cardItem.setCardBackgroundColor(Color.parseColor("#4267b2"));
        }else if (mDataSet.get(position).getStatus() == 2) {
            holder.cardItem.setCardBackgroundColor(Color.parseColor("#FFCA28"));
        }
    }

    @Override
    public int getItemCount() {

        return mDataSet.size();
    }

}
