package cz.ixvovo.android;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.SeznamBodu;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.view.LineChartGraph;

import java.util.List;

/**
 * Graphs of one track: speed and altitude from its positions, fuel level and engine speed from
 * its values. The points are stored by the host (seznamBodu), so the loader shows them once they
 * arrive; a graph without values stays hidden.
 */
public class FragTrackGraph extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static FragTrackGraph newInstance(int trackId) {
		FragTrackGraph fragment = new FragTrackGraph();
		Bundle args = new Bundle();
		args.putInt("trackId", trackId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_track_graph, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return SeznamBoduMeta.getSeznamById(getActivity(), getArguments().getInt("trackId", 0));
	}

	/**
	 * Every visit of the track stores its points again, so the last row is the newest.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getView() == null || !cursor.moveToLast()) {
			return;
		}
		SeznamBodu seznam = SeznamBoduMeta.make(cursor);
		boolean shown = draw(R.id.graphSpeed, R.string.graphSpeed, seznam.Polohy, LineChartGraph.TypeGraph.RYCHLOST, null, 0,
				"#00A3A8", "#00C2C7");
		shown |= draw(R.id.graphAltitude, R.string.graphAltitude, seznam.Polohy, LineChartGraph.TypeGraph.VYSKA, null,
				R.string.graphMin, "#5E35B1", "#9575CD");
		shown |= draw(R.id.graphFuel, R.string.graphFuel, null, LineChartGraph.TypeGraph.STAV_NADRZE, seznam.StavyNadrze,
				R.string.graphAverage, "#EF6C00", "#FFA726");
		shown |= draw(R.id.graphRpm, R.string.graphRpm, null, LineChartGraph.TypeGraph.OTACKY, seznam.Otacky,
				R.string.graphAverage, "#C62828", "#EF5350");
		getView().findViewById(R.id.graphEmpty).setVisibility(shown ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws one included graph from polohy, or from body when polohy is null. lowCaption 0 hides
	 * the low value (the speed graph writes none).
	 * 
	 * @return false when there is nothing to draw and the graph is hidden
	 */
	private boolean draw(int graphId, int title, List<GPSPoloha> polohy, LineChartGraph.TypeGraph type, List<Bod> body,
			int lowCaption, String colorLine, String colorFill) {
		View graph = getView().findViewById(graphId);
		boolean empty = polohy != null ? polohy.isEmpty() : body == null || body.isEmpty();
		graph.setVisibility(empty ? View.GONE : View.VISIBLE);
		if (empty) {
			return false;
		}
		((TextView) graph.findViewById(R.id.graphTitle)).setText(title);
		TextView caption = (TextView) graph.findViewById(R.id.graphLowCaption);
		TextView low = (TextView) graph.findViewById(R.id.graphLow);
		if (lowCaption == 0) {
			caption.setVisibility(View.GONE);
			low.setVisibility(View.GONE);
		} else {
			caption.setText(lowCaption);
		}
		((LineChartGraph) graph.findViewById(R.id.graphChart)).setOwnData(polohy, type, body,
				(TextView) graph.findViewById(R.id.graphHigh), low, colorLine, colorFill);
		return true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
