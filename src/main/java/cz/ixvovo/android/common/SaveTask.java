/*
 * Runs one kind of storage or parsing job off the UI thread and reports the outcome to a listener.
 * The SaveTaskType given to the constructor fixes the job, and the arguments passed to execute()
 * are read per type, usually with a JSONObject server response first. Most list types replace
 * stored rows by deleting everything of that kind and then inserting the parsed response, while
 * the position types only parse and return a model object. The result of doInBackground goes
 * unchanged to the listener together with the type, so one listener can tell which job finished.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.situationdata.SituaceData;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyData;
import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceData;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.UsekyBodyMeta;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;

import org.json.JSONObject;

public class SaveTask extends AsyncTask<Object, Void, Object> {

	/**
	 * Selects what doInBackground does; every constant has a case there, and komunikaceOblibene,
	 * komunikaceOkoliHledat and komunikaceOkoli share one branch.
	 */
	public enum SaveTaskType {
        vozidla, trasy, vydaje, posledniPozice, trasa, bodyTrasy,
        seznamMen, seznamPaliv, seznamServisnichUkonu, posledniPoziveViceVozidel, updateVozidel,
        seznamRidicu, seznamUceluTrasy, komunikace, bodyUseku, komunikaceOkoli, komunikaceOkoliHledat, komunikaceUseky,
        komunikaceOblibene, seznamBodu, seznamHlaseni, ;
	}

	private static final String FIRST_LOADER = "firstLoader";

	private OnSaveTaskEndListener listener;
	private ContentResolver cr;
	private SaveTaskType type;

	public SaveTask(ContentResolver cr, OnSaveTaskEndListener listener, SaveTaskType type) {
		this.cr = cr;
		this.listener = listener;
		this.type = type;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The result is whatever the chosen branch returns: an insert result, a parsed object, a
		// list, true or null. Only seznamBodu falls out of the switch and yields false. Each
		// params entry must have the type its branch casts to.
		switch (type) {
            case seznamHlaseni: {
                HlaseniMeta.deleteAll(cr);
                return HlaseniMeta.insertHlaseni(cr, (JSONObject) params[0]);
            }
            // Returns null when the segment update fails, so the listener gets null instead of a
            // list.
            case komunikaceUseky: {
                if (!UsekyMeta.updateUseky(cr, NetworkUtils.INSTANCE.parse((JSONObject)params[0], SituaceOkoliUsekyData.class))) {
                    return null;
                }
                else{
                    return UsekyMeta.getUsekyBezGPS(cr);
                }
            }
            // All three bulk-insert the parsed Polozky without deleting existing rows first,
            // unlike the komunikace branch below.
            case komunikaceOblibene:
            case komunikaceOkoliHledat:
            case komunikaceOkoli: {
                //nacitani oblibenych z internetu i komunikace do okoli rozlisuje podle parametru
                return KomunikaceMeta.bulkInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceData.class).Polozky);
            }
            case bodyUseku:
                return UsekyBodyMeta.bulkiInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceUsekyDefiniceData.class).Useky);
            // Clears both communications and segments but inserts only the Komunikace part of the
            // response, so no earlier segment rows survive this branch.
            case komunikace:{
                KomunikaceMeta.deleteAll(cr);
                UsekyMeta.deleteAll(cr);
                return KomunikaceMeta.bulkInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject)params[0], SituaceOkoliUsekyData.class).Komunikace);
            }
            case vozidla: {
                VozidloMeta.deleteAll(cr);
                return VozidloMeta.insertVozidla(cr, (JSONObject) params[0]);
            }
            case trasy: {
                TrasyMeta.deleteAll(cr);
                return TrasyMeta.insertTrasy(cr, (JSONObject) params[0]);
            }
            case vydaje: {
                VydajeMeta.deleteAll(cr);
                return VydajeMeta.insertVydaje(cr, (JSONObject) params[0]);
            }
            // Clears stored positions through the application resolver rather than cr, then
            // returns the parsed route; params[1] is a Boolean passed on to getPosledniTrasa.
            case trasa: {
                PolohyMeta.deleteAll(KJPda.getResolver());
                return NetworkUtils.INSTANCE.getPosledniTrasa((JSONObject) params[0], (Boolean) params[1]);
            }
            case bodyTrasy: {
                PolohyMeta.deleteAll(KJPda.getResolver());
                return NetworkUtils.INSTANCE.getGPSBody((JSONObject) params[0]);
            }
            case seznamRidicu: {
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.ridic);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.ridic);
            }
            case seznamUceluTrasy: {
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.ucelTrasy);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.ucelTrasy);
            }
            case seznamMen: {
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.mena);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.mena);
            }
            case seznamPaliv: {
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.palivo);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.palivo);
            }
            case seznamServisnichUkonu: {
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.servisniUkon);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.servisniUkon);
            }
            // Parse only; nothing is written to the database.
            case posledniPozice: {
                return NetworkUtils.INSTANCE.parse((JSONObject) params[0], CallPoziceResult.class);
            }
            case posledniPoziveViceVozidel:{
                return NetworkUtils.INSTANCE.parse((JSONObject) params[0], CallAktualniPoziceViceVozidel.class);
            }
            // params[0] is the new selection and params[1] the old one. Entries are compared by
            // index, so both arrays must hold the same keys in the same order, and the old one
            // must be at least as long. Only changed entries are written: new {5:true, 7:false}
            // against old {5:false, 7:false} updates only database id 5, to selected.
            case updateVozidel: {
                SparseBooleanArray newSparseArray = (SparseBooleanArray) params[0];
                SparseBooleanArray oldSparseArray = (SparseBooleanArray) params[1];
                for (int i = 0, size = newSparseArray.size(); i < size; i++) {
                    if (newSparseArray.valueAt(i) != oldSparseArray.valueAt(i)) {
                        VozidloMeta.setSelectedByDatabaseIDVicePozic(cr, newSparseArray.keyAt(i), newSparseArray.valueAt(i));
                    }
                }
                return true;
            }
            // params[1] must be an Integer vehicle id; the insert's return value is not kept, and
            // the block falls through to return false.
            case seznamBodu: {
                JSONObject object = (JSONObject)params[0];
                int vozidloId = (Integer) params[1];
                SeznamBoduMeta.insertSeznam(cr, object, vozidloId);
            }

		}
		return false;
	}

	@Override
	public void onPostExecute(Object result) {
		if (listener == null) {
			return;
		}
		if (listener instanceof Fragment) {
			Fragment checkFragment = (Fragment) listener;
			if (checkFragment.isDetached() || checkFragment.getActivity() == null) {
				return;
			}
		}
		listener.onSaveTaskEnd(result, type);
	}

	/**
	 * Receives the raw result, which the implementer must cast according to the type it is given.
	 */
	public interface OnSaveTaskEndListener {

		void onSaveTaskEnd(Object result, SaveTaskType type);
	}

}
