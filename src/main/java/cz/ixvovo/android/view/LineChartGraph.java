package cz.ixvovo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.GPSPoloha;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * LineChart with fixed styling. setOwnData plots values over time, with X in seconds counted from
 * the earliest sample.
 */
public class LineChartGraph extends LineChart{

    /**
     * Epoch seconds of the first and last sample from the last setOwnData call. The X formatter
     * adds minTime back to show clock time.
     */
    long minTime;
    long maxTime;

    /** Enum popisujici proměnné, které se mohou akualně vykreslovat v grafu */
    public enum TypeGraph{

        /** Graf zobrazuje změnu výšky */
        VYSKA,

        /** Graf zobrazuje změnu rychlosti */
        RYCHLOST,

        /** Graf zobrazuje stav nádrže */
        STAV_NADRZE,

        /** Graf zobrazuje změnu otáček motoru */
        OTACKY
    }

    public LineChartGraph(Context context) {
        super(context);
        initChart();
    }

    public LineChartGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public LineChartGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }


    private void initChart(){
        this.setBackgroundColor(Color.parseColor("#00ffffff"));
        this.setDrawGridBackground(false);
        this.getLegend().setEnabled(false);
        this.setDescription("");

        // Left and right offsets pass through KJPda.convertToDp; top and bottom use a fixed 50.
        float sideOffset = KJPda.convertToDp(45);
        float verticalOffset = 50.0f;
        this.setViewPortOffsets(sideOffset, verticalOffset, sideOffset, verticalOffset);

        XAxis xAxis = this.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12f);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(Color.parseColor("#989898"));

        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);

        xAxis.setSpaceBetweenLabels(15);

        this.getAxisRight().setEnabled(false);
        final YAxis left = this.getAxisLeft();
        left.setTextSize(12f);
        left.setTextColor(Color.parseColor("#00C2C7"));
        left.setStartAtZero(true);

        left.setDrawAxisLine(true);
        left.setDrawGridLines(true);
        // Forces exactly four evenly spaced labels between 0 and the axis maximum.
        left.setLabelCount(4, true);
        left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        left.setYOffset(-8f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        left.getRequiredWidthSpace(paint);
    }

    /**
     * Metoda nastaví data do grafu. Lze grafovat polohy z GPS (rychlost nebo nadmořskou výšku podle typu grafu),
     * nebo, pokud polohy nejsou předány, seznam bodů s hodnotami.
     *
     * @param listPolohy Seznam poloh z GPS. Pokud je null, použijí se body z listBody.
     * @param sTypeGraph Typ grafu, tedy jaká data z poloh se mají zobrazit.
     * @param listBody Seznam bodů s hodnotami. Použije se jen tehdy, když je listPolohy null.
     * @param highLabel TextView, do které se vypíše nejvyšší hodnota.
     * @param lowLabel TextView pro nejnižší výšku, u bodů pro průměrnou hodnotu.
     * @param colorLine Barva čáry grafu.
     * @param colorFill Barva výplně grafu a popisků osy Y.
     */
    public void setOwnData(final List<GPSPoloha> listPolohy, TypeGraph sTypeGraph, final List<Bod> listBody, final TextView highLabel,
                           final TextView lowLabel, String colorLine, String colorFill) {

        final ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        final ArrayList<String> xVals = new ArrayList<String>();

        // Promenne ukladajuci cas z X zaciatku a konci.
        minTime = Integer.MAX_VALUE;
        maxTime = Integer.MIN_VALUE;

        // Data k entries
        final ArrayList<Entry> entries = new ArrayList<Entry>();
        final ArrayList<Entry> mDatas=new ArrayList<Entry>();

        // listPolohy takes precedence over listBody. With polohy, only RYCHLOST and VYSKA fill
        // data; any other type plots an empty line.
        if (listPolohy != null) {
            if (sTypeGraph == TypeGraph.RYCHLOST) {
                setSpeedData(listPolohy, mDatas, highLabel,lowLabel);
            } else if (sTypeGraph == TypeGraph.VYSKA) {
                setVyskaData(listPolohy, mDatas, highLabel,lowLabel);
            }
        } else if (listBody != null) {
            int high = 0;
            int low =  0;

            for (Bod bod : listBody) {
                // Epoch seconds, truncated to int.
                long time = (int) (Utils.getDate(bod.Datum).getTime() / 1000);

                if(minTime > time) minTime = time;
                if(maxTime < time) maxTime = time;

                mDatas.add(new Entry((float) bod.Hodnota, (int) time));
                if (bod.Hodnota > high) {
                    high = bod.Hodnota;
                }

                // low holds a running sum. The label shows its integer mean: values 10, 20, 35
                // give high 35 and low 65/3 = 21.
                low = low + bod.Hodnota;
            }

            lowLabel.setText(""+(listBody.isEmpty() ? 0 : low / listBody.size()));
            highLabel.setText("" + high);

            // 10% integer headroom above the peak: 35 becomes 38.
            high = high + (high / 10); // Zvednuti Y pro lepsi zobrazeni
            setVisibleYRangeMaximum(high, YAxis.AxisDependency.LEFT);

            YAxis leftAxis = getAxisLeft();
            leftAxis.setAxisMaxValue(high);
            leftAxis.setAxisMinValue(0);
        }

        // Nastaveni barvy Y
        setYAxisTextColor(Color.parseColor(colorFill));

        // Shifts X so the first sample sits at index 0. Samples at 1000 s and 1060 s become
        // indices 0 and 60, one index per second.
        for(Entry e: mDatas){
            int time=(int)(e.getXIndex()-((int)minTime));
            entries.add(new Entry(e.getVal(), time));
        }

        LineDataSet dataSet = new LineDataSet(entries, "DataSet ");
        {
            dataSet.setLineWidth(1f);
            dataSet.setCircleSize(0f);
            dataSet.setDrawValues(false);
            dataSet.setDrawFilled(true);

            dataSet.setColor(Color.parseColor(colorLine));
            dataSet.setFillColor(Color.parseColor(colorFill));

            dataSets.add(dataSet);
        }

        // One X label per second of span, both ends included: 3600 s gives labels "0" to "3600". With a
        // zero span (one sample) or no samples (the start values stay, the span is negative) there is a
        // single label.
        long diffInSeconds = maxTime - minTime;

        if (diffInSeconds > 0) {
            for (int f = 0; f <= diffInSeconds; f++) {
                xVals.add("" + f);
            }
        } else {
            xVals.add("0");
        }

        Log.e("PolohyMetaTest", "xVals.size() = " + xVals.size() + ", d.size() = " + entries.size());
        Log.e("PolohyMetaTest", "minTime: " + minTime + ", maxTime: " + maxTime);

        LineData data = new LineData(xVals, dataSets);


        // set data
        this.getXAxis().setValueFormatter(new MyCustomXAxisValueFormatter());
        // Skips size-2 labels between drawn ones, so with 3601 labels only indices 0 and 3600 are
        // labelled.
        this.getXAxis().setLabelsToSkip(xVals.size()-2);
        this.setData(data);
        this.invalidate();

        // Called after setData because the visible range is computed against the loaded data. At
        // most 2400 s (40 minutes) show at once; longer spans scroll.
        setVisibleXRange(0, 2400);
    }

    private void setSpeedData(List<GPSPoloha> listPolohy, ArrayList<Entry> d, TextView highLabel, TextView lowLabel) {
        int highestRychlost = Integer.MIN_VALUE;

        for (GPSPoloha bod : listPolohy) {
            // Value is in seconds since the epoch, like the other series.
            int time = (int) (Utils.getDate(bod.Cas).getTime() / 1000);

            if(minTime > time) minTime = time;
            if(maxTime < time) maxTime = time;

            d.add(new Entry((float) bod.Rychlost, time));
            int rychlost = bod.Rychlost;
            if (rychlost > highestRychlost) {
                highestRychlost = rychlost;
            }
        }

        // Speed axis top is the peak plus 10%: 90 km/h gives 99. lowLabel is not written in speed
        // mode.
        int yMaxFinal = highestRychlost + (highestRychlost / 10); // Zvednuti Y pro lepsi zobrazeni

        setVisibleYRangeMaximum(yMaxFinal, YAxis.AxisDependency.LEFT);
        YAxis leftAxis = getAxisLeft();
        leftAxis.setAxisMaxValue(yMaxFinal);
        leftAxis.setAxisMinValue(0);

        Log.e("LineChart", "setSpeedData: " + yMaxFinal);

        highLabel.setText(TextFormatter.formatTrackDetailText(getContext(), "" + highestRychlost, "km/h"));
    }

    private void setVyskaData(List<GPSPoloha> listPolohy, ArrayList<Entry> d, TextView highLabel, TextView lowLabel) {
        int highestVyska = Integer.MIN_VALUE;
        int nejnizsiVyska =  Integer.MAX_VALUE;

        // Tracks both the maximum and the minimum altitude. The lowest goes to lowLabel, while the
        // axis still starts at 0.
        for (GPSPoloha bod : listPolohy) {
            long time= (int) (Utils.getDate(bod.Cas).getTime() / 1000);

            if(minTime > time) minTime = time;
            if(maxTime < time) maxTime = time;

            d.add(new Entry((float) bod.Vyska, (int)time));

            if (bod.Vyska > highestVyska) {
                highestVyska = bod.Vyska;
            }

            if (bod.Vyska < nejnizsiVyska) {
                nejnizsiVyska = bod.Vyska;
            }

        }

        lowLabel.setText("" + nejnizsiVyska);

        // 10% integer headroom: a peak of 450 gives an axis top of 495.
        int yMaxFinal = highestVyska + (highestVyska / 10); // Zvednuti Y pro lepsi zobrazeni

        setVisibleYRangeMaximum(yMaxFinal, YAxis.AxisDependency.LEFT);
        YAxis leftAxis = getAxisLeft();
        leftAxis.setAxisMaxValue(yMaxFinal);
        leftAxis.setAxisMinValue(0);

        highLabel.setText(""+highestVyska);
    }

    private void setYAxisTextColor(int color) {
        getAxisLeft().setTextColor(color);
    }

    class MyCustomXAxisValueFormatter implements XAxisValueFormatter {

        /**
         * Prevede index na ose X (sekundy od minTime) na cas ve formatu HH:mm.
         */
        @Override
        public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
            // Index is seconds since minTime. With minTime 1000 and index 60, the time is 1060 s,
            // i.e. 1 060 000 ms, shown as HH:mm.
            long time=index+minTime;
            Date mDate=new Date(time*1000);
            return Utils.getTimeForGraph("HH:mm",mDate);
        }
    }

    class MyCustomYAxisValueFormatter implements YAxisValueFormatter{

        /**
         * Vrati hodnotu osy Y jako text.
         */
        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return value+"";
        }
    }
}
