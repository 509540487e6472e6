/*
 * Binds a list of DataPilihan options to rows that each show a letter label, an HTML body in a
 * WebView and an optional Base64 image. A full bind decrypts the option text with AESUtils. It
 * adds KaTeX stylesheet and script when the text contains "math". It hides the WebView when the
 * text is empty once common tags, non-breaking spaces and spaces are stripped, and it colours the
 * letter by the jawab flag. A partial bind with the "UPDATE_COLOR" payload repaints only the
 * letter. Taps on the letter and on the image go to DetailsAdapterListener with the row position,
 * and the list passed in is kept as is, so add and remove change the caller's list too.
 */
package com.jalrinia.cbtapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.utils.AESUtils;

import java.util.List;

//RecycleView
public class AdapterSoalJawaban extends RecyclerView.Adapter<AdapterSoalJawaban.ViewHolder> {

    // Listener
    public interface DetailsAdapterListener {
        /**
         * Called when a row's letter label is tapped, with the adapter position read at tap time.
         */
        void selecteOnClick(View v, int position);

        /**
         * Called when a row's image is tapped, with the adapter position read at tap time.
         */
        void detailOnClick(View v, int position);
    }

    /**
     * Both click handlers call this directly, so it must be non-null before the first tap.
     */
    public AdapterSoalJawaban.DetailsAdapterListener onClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtAbcde;
        WebView wbvJawaban;
        CardView cardItem;
        ImageView imgGambar;
        LinearLayout lytGambar;
        RelativeLayout lytJawaban;

        public ViewHolder(View itemView) {
            super(itemView);

            txtAbcde = (TextView) itemView.findViewById(R.id.txtAbcde);
            wbvJawaban = (WebView) itemView.findViewById(R.id.wbvJawaban);
            cardItem = (CardView) itemView.findViewById(R.id.cardItem);
            imgGambar = (ImageView) itemView.findViewById(R.id.imgGambar);
            lytGambar = (LinearLayout) itemView.findViewById(R.id.lytGambar);
            lytJawaban = (RelativeLayout) itemView.findViewById(R.id.lytJawaban);

            // getAdapterPosition is read at tap time rather than bind time, so the position stays
            // right after inserts or removals; it can be RecyclerView.NO_POSITION (-1) while a
            // change is pending, and that value is passed on unchanged.
            txtAbcde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onClickListener.selecteOnClick(v, getAdapterPosition());
                }
            });

            imgGambar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onClickListener.detailOnClick(v, getAdapterPosition());
                }
            });
        }
    }

    private Context mContext;
    /**
     * The caller's own list object; changes the caller makes must be followed by a notify call to
     * reach the screen.
     */
    private List<DataPilihan> mDataSet;

    /**
     * position must lie in 0..size(); announcing the insert animates only that row and shifts the
     * later ones down.
     */
    public void add(int position, DataPilihan item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * indexOf matches by reference identity, since DataPilihan does not override equals; the item
     * must be present, because an index of -1 makes List.remove throw.
     */
    public void remove(DataPilihan item) {
        int position = mDataSet.indexOf(item);
        mDataSet.remove(position);
        notifyItemRemoved(position);
    }

    //konstraktor
    public AdapterSoalJawaban(Context context, List<DataPilihan> dataSet
            , AdapterSoalJawaban.DetailsAdapterListener adapterListener) {
        this.mContext = context;
        mDataSet  = dataSet;
        this.onClickListener = adapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_soal_jawaban, parent,false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;

    }

    //payload
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position, List<Object> payloads) {

        // notifyItemChanged(position, "UPDATE_COLOR") arrives here, and only the letter's colours
        // are redone, so the WebView is not reloaded and the image is not decoded again.
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                if (payload.equals("UPDATE_COLOR")) {
                    if (mDataSet.get(position).getJawab() == 1) {
                        holder.txtAbcde.setTextColor(Color.parseColor("#ffffff"));
                        holder.txtAbcde.setBackgroundResource(R.drawable.bg_rounded_rectangle_pilih);
                    }else{
                        holder.txtAbcde.setTextColor(Color.parseColor("#333333"));
                        holder.txtAbcde.setBackgroundResource(R.drawable.bg_rounded_rectangle);
                    }
                    // Stops at the first matching payload and skips the full bind.
                    return;
                }
            }
        }
        // With no payload, or only unknown ones, the base class runs the two-argument
        // onBindViewHolder for a full bind.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //A B C D E
        if (position == 0) {
            // Only positions 0 to 4 get a letter; a row at position 5 or later keeps whatever text
            // its layout or recycled holder already had.
            holder.txtAbcde.setText("A");
        }else if (position == 1) {
            holder.txtAbcde.setText("B");
        }else if (position == 2) {
            holder.txtAbcde.setText("C");
        }else if (position == 3) {
            holder.txtAbcde.setText("D");
        }else if (position == 4) {
            holder.txtAbcde.setText("E");
        }
        String math = "";

        String gambar = mDataSet.get(position).getGambar();
        String config = mDataSet.get(position).getConfig();
        String mapel = mDataSet.get(position).getMapel().toLowerCase();
        String opsi = mDataSet.get(position).getOpsi();
        //decrypt opsi
        try{
            // If decryption throws, the stack trace is printed and opsi keeps the stored value,
            // which is then shown as it is.
            opsi = AESUtils.decrypt(opsi);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (opsi.contains("math") && opsi.contains("math")) {
            // KaTeX stylesheet and script from a CDN, with integrity attributes so the WebView
            // rejects files that differ; defer makes the script run after the page is parsed.
            math = "" +
                    "<link rel=\"stylesheet\" href=\"https://cdn.jsdelivr.net/npm/katex@0.16.0/dist/katex.css\" integrity=\"sha384-1IGr2Yb8xuHjwTG+WoGjj2+I/a/N6z0gDD5YIGCQxywPROOKc3+orbn/R7arWQxD\" crossorigin=\"anonymous\">\n" +
                    "<script defer src=\"https://cdn.jsdelivr.net/npm/katex@0.16.0/dist/katex.js\" integrity=\"sha384-I2b1Pcl48X93GxEkGkaMo1hrd6n+IX8H2wgSsMimGbkZoGTve/87h1FjaDNvlpQi\" crossorigin=\"anonymous\"></script>";
            // Prepended to the markup; JavaScript is switched on further down so this script can
            // run.
            opsi = "" + math + opsi;
        }

        // matches needs the whole string to equal "null", and such text becomes empty so it takes
        // the hidden-WebView path.
        if (opsi.matches("null")) {
            opsi = "";
        }

        //remove tag html
        String exValidasi = opsi.replace("<p>", "");
        // exValidasi is used only for the emptiness test and opsi keeps its markup; for example
        // "<p>&nbsp;</p>" reduces to "" and hides the WebView, while any text with the KaTeX
        // prefix is never empty here.
        exValidasi = exValidasi.replace("</p>", "");
        exValidasi = exValidasi.replace("<br>", "");
        exValidasi = exValidasi.replace("<br/>", "");
        exValidasi = exValidasi.replace("<br />", "");
        exValidasi = exValidasi.replace("&nbsp;", "");
        exValidasi = exValidasi.replace(" ", "");

        // trim also removes tabs and line breaks at the ends, which the replace calls above leave
        // in place.
        if (exValidasi.trim().isEmpty()) {
            holder.wbvJawaban.setVisibility(View.GONE);
        }else{
            holder.wbvJawaban.setVisibility(View.VISIBLE);

            // Blocks text selection, long-press callouts and the tap highlight, and zeroes body, p
            // and div margins so the option sits flush in the row.
            String styleCss = "<style>" +
                    "* {" +
                    "-webkit-user-select: none !important;" +
                    "user-select: none !important;" +
                    "-webkit-touch-callout: none !important;" +
                    "-webkit-tap-highlight-color: transparent !important;" +
                    "}" +
                    "body { margin:0; padding:0; }" +
                    "p { margin:0; padding:0; }" +
                    "div { margin:0; padding:0; }" +
                    "</style>";

            opsi = styleCss + opsi;
            // Loading about:blank first replaces the page a recycled holder still holds from its
            // previous row before the new one loads.
            holder.wbvJawaban.loadUrl("about:blank");
            holder.wbvJawaban.clearCache(true);
            holder.wbvJawaban.getSettings().setJavaScriptEnabled(true);
            // Resets the height to WRAP_CONTENT and requests layout, so a holder reused from a
            // taller or shorter option takes the size of the new content.
            holder.wbvJawaban.getLayoutParams().height = WebView.LayoutParams.WRAP_CONTENT;
            holder.wbvJawaban.requestLayout();
            // Relative URLs in the markup resolve against the given base URL; the trailing empty
            // string is the history URL.
            holder.wbvJawaban.loadDataWithBaseURL("http://bar", opsi, "text/html", "utf-8", "");
        }

        // An empty string or the literal "null" hides both the image and its container.
        if (gambar.matches("") || gambar.matches("null") || gambar.isEmpty()) {
            holder.imgGambar.setVisibility(View.GONE);
            holder.lytGambar.setVisibility(View.GONE);
        }else{
            holder.imgGambar.setVisibility(View.VISIBLE);
            holder.lytGambar.setVisibility(View.VISIBLE);

            // Base64.decode throws on text that is not valid Base64; decodeByteArray returns null
            // for bytes that are not an image it can read, and Glide then shows default_profile
            // through the error option.
            byte[] decodedString = Base64.decode(mDataSet.get(position).getGambar(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            RequestOptions requestOptions = new RequestOptions().error(R.drawable.default_profile).fitCenter();
            // fitCenter scales the bitmap to fit inside the view while keeping its aspect ratio.
            Glide.with(holder.imgGambar.getContext())
            .load(decodedByte)
            .apply(requestOptions)
            .into(holder.imgGambar);
        }

        if (mDataSet.get(position).getOpsi().matches("null") || mDataSet.get(position).getOpsi() == null) {
            holder.wbvJawaban.destroyDrawingCache();
        }

        // Matches the payload branch exactly; keep the two in step, because a later "UPDATE_COLOR"
        // bind repaints with that branch alone.
        if (mDataSet.get(position).getJawab() == 1) {
            holder.txtAbcde.setTextColor(Color.parseColor("#ffffff"));
            holder.txtAbcde.setBackgroundResource(R.drawable.bg_rounded_rectangle_pilih);
        }else{
            holder.txtAbcde.setTextColor(Color.parseColor("#333333"));
            holder.txtAbcde.setBackgroundResource(R.drawable.bg_rounded_rectangle);
        }
    }

    @Override
    public int getItemCount() {

        // The row count is the list size, which may exceed the five rows that get a letter.
        return mDataSet.size();
    }

}
