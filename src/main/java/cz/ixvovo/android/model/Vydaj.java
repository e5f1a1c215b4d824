/*
 * Holds one vehicle expense, uploads it with zapisVydaj and fetches the currency list with
 * getSeznamMen; each network call first changes the progress message through DialogHelper and then
 * hands a JSON body to NetworkUtils with the matching request type. Callers fill the public
 * fields, may resolve the service-task and currency entries from local lists with initSeznams, and
 * then call zapisVydaj.
 */
package cz.ixvovo.android.model;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.SeznamMeta.TypSeznamu;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expense record sent by zapisVydaj. As a Parcelable it carries only Datum, MenaID, SazbaDPH,
 * TypPalivaID, TypPalivaNazev and Nazev. Every other field comes back at its default after unparceling.
 */
public class Vydaj implements Parcelable {
    public int VozidloId;
    public String Nazev = "";
    public String Popis = "";
    public String Misto = "";
    public String MenaID = "";
    public int TypPalivaID;
    public String TypPalivaNazev = "";
    public String Ridic = "";
    public UUID RidiciID;
    public String ServisniUkonID = "";
    public double PocetLitru, CenaLitr, SazbaDPH, CastkaZaklad, CastkaCelkem, CastkaDPH;
    public Seznam Mena, ServnisniUkon;
    public int ID;
    public String tempDate;
    public boolean Phm, Soukromy, Zamek;

    /* Parceble */
    public static final Parcelable.Creator<Vydaj> CREATOR = new Parcelable.Creator<Vydaj>() {
        @Override
        public Vydaj createFromParcel(Parcel input) {
            Vydaj temp = new Vydaj();
            // Datum and tempDate get the same string, so a parceled expense has both date fields
            // set.
            temp.Datum = temp.tempDate = input.readString();
            // Reads must keep the order of writeToParcel: string, string, double, int, string,
            // string. Any mismatch shifts every later value.
            temp.MenaID = input.readString();
            temp.SazbaDPH = input.readDouble();
            temp.TypPalivaID = input.readInt();
            temp.TypPalivaNazev = input.readString();
            temp.Nazev = input.readString();
            return temp;
        }

        @Override
        public Vydaj[] newArray(int size) {
            return new Vydaj[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that createFromParcel reads back, so a new field must
        // be added at the same position in both.
        dest.writeString(Datum);
        dest.writeString(MenaID);
        dest.writeDouble(SazbaDPH);
        dest.writeInt(TypPalivaID);
        dest.writeString(TypPalivaNazev);
        dest.writeString(Nazev);
    }

    public String Datum;

    public Vydaj() {

    }

    /**
     * The date is turned into server text with the pattern yyyy-MM-dd HH:mm:ss.SSS, and
     * TypTankovani is stored as Nazev. This constructor sets Datum only, not tempDate.
     */
    public Vydaj(Date datum, String mena, double sazba, String TypTankovani, int TypPalivaId, String TypPalivaName) {
        Datum = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", datum);
        MenaID = mena;
        Nazev = TypTankovani;
        SazbaDPH = sazba;
        TypPalivaID = TypPalivaId;
        TypPalivaNazev = TypPalivaName;
    }

    /**
     * Looks up both Seznam entries by the IDs already stored, so ServisniUkonID and MenaID must be
     * set before this call.
     */
    public void initSeznams(ContentResolver cr) {
        ServnisniUkon = SeznamMeta.getSeznam(cr, TypSeznamu.servisniUkon, ServisniUkonID);
        Mena = SeznamMeta.getSeznam(cr, TypSeznamu.mena, MenaID);
    }

    /**
     * Sends an empty JSON body, because the request type alone selects the currency list.
     */
    public static void getSeznamMen(FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingCurrencyList, fm);
        try {
            JSONObject request = new JSONObject();

            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequestType.seznamMen);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void zapisVydaj(int vozidlo_id, int druh, FragmentManager fm, KJPDAListener callback) {
        DialogHelper.INSTANCE.changeMessage(R.string.uploadingCost, fm);
        try {
            // Every amount uses at least one integer digit, exactly two decimals and a dot
            // separator whatever the locale, for example 1234.5 becomes "1234.50" and 0.456
            // becomes "0.46".
            DecimalFormat decimalFormatNo = new DecimalFormat("#0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            decimalFormatNo.setDecimalFormatSymbols(symbols);
            JSONObject request = new JSONObject();
            // vozidlo_id and druh come from the arguments, not from the VozidloId field.
            request.put("vydaj_id", ID);
            request.put("vozidlo_id", vozidlo_id);
            request.put("druh", druh);
            // The date sent is tempDate. In the shown code only createFromParcel assigns it.
            request.put("datum", tempDate);
            request.put("nazev", Nazev);
            request.put("popis", Popis);
            request.put("misto", Misto);
            request.put("mena", MenaID);
            request.put("dph_sazba", decimalFormatNo.format(SazbaDPH));
            request.put("castka_zaklad", decimalFormatNo.format(CastkaZaklad));
            request.put("castka_celkem", decimalFormatNo.format(CastkaCelkem));
            request.put("castka_dph", decimalFormatNo.format(CastkaDPH));
            request.put("phm", Phm);
            request.put("pocet_litru", decimalFormatNo.format(PocetLitru));
            request.put("cena_litr", decimalFormatNo.format(CenaLitr));
            // The fuel is sent by its name, TypPalivaNazev, not by TypPalivaID.
            request.put("palivo", TypPalivaNazev);
            request.put("servisni_ukon_id", ServisniUkonID);
            request.put("soukromy", Soukromy);

            NetworkUtils.INSTANCE.makeRequest(request, callback, KJPDARequestType.zapisVydaj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
