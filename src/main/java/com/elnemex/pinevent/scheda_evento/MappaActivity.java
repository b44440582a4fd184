/*
 * Reuses SchedaEventoActivity and changes only the fragment it hosts, recording MAPPA_EVENTI as
 * the current screen each time one is made.
 */
package com.elnemex.pinevent.scheda_evento;

import com.elnemex.models.PinEventScreen;
import com.elnemex.pinevent.PineventApplication;

/**
 * The events map with the sheet of the tapped event in a sliding panel. Tapping a cluster of
 * events in one place ends it with RESULT_OK and "markerClicked", and the list shows those events.
 */
public class MappaActivity extends SchedaEventoActivity {

    @Override
    SchedaEventoFragmentCommon newFragment() {
        PineventApplication.getInstance().setCurrentScreen(PinEventScreen.MAPPA_EVENTI);
        return new SchedaEventoMappaFragment();
    }
}
