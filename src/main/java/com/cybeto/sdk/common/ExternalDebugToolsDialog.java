/*
 * Debug dialog that shows whether the dev backend is enabled and which backend URL is in use, with
 * a spinner of environment names. Picking an entry either clears or overrides the stored backend
 * URL through Utils. It then forces the publisher to refresh its configuration, reporting each
 * stage in a toast, or, when there is no publisher, asks for an app restart. A touch flag
 * separates real user picks from the selection events the spinner fires on its own.
 */
package com.cybeto.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ExternalDebugToolsDialog extends Dialog implements NonObfuscatable {

	private static final String TAG = ExternalDebugToolsDialog.class.getSimpleName();
	/**
	 * Fills the spinner adapter, so it must be complete before createLayout runs in the
	 * constructor.
	 */
	private List<String> enviromentsList = new ArrayList();
	private Spinner spinner;
	private TextView textViewConnectedTo;
	/**
	 * Set by the touch listener and cleared after every selection callback. The automatic initial
	 * selection, which has no touch before it, therefore changes nothing.
	 */
	private Boolean spinnerTouched = false;
	private View.OnClickListener triggerReward = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	private View.OnClickListener triggerVideoReward = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	private View.OnClickListener triggerLowCurrency = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Without a preceding touch, the event is ignored apart from clearing the flag below.
			if (spinnerTouched) {

				Log.d(TAG, "Selected " + enviromentsList.get(position));
				// Any entry containing "clear" removes the override; every other entry's name is
				// passed to Utils as the override.
				if (enviromentsList.get(position).contains("clear")) {
					Utils.clearBackendUrl(getContext());
				} else {
					Utils.overrideBackendUrl(getContext(), enviromentsList.get(position));
				}

				if (publisher != null) {
					// Every feedback stage shows a toast, so the refresh can be followed on
					// screen.
					publisher.forceRefresheConfiguration(new TaskFeedback<Boolean>() {
						@Override
						public void onStart() {
							Toast.makeText(getContext(), "Start fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onCancel() {
							Toast.makeText(getContext(), "Cancel fetching new config", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResults(Boolean results) {
							Toast.makeText(getContext(), "Fetching new config, result: "+results, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish(Boolean aBoolean) {
							Toast.makeText(getContext(), "Finish fetching new config, result: "+aBoolean, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(Exception e) {
							Toast.makeText(getContext(), MessageFormat.format("Error fetching new config: {0}", e.getMessage()), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					Toast.makeText(getContext(), "In order for the changes to take effect, please restart the app", Toast.LENGTH_SHORT).show();
				}
			// The label is refreshed from Utils after the change, so it shows the URL now in
			// effect.
			textViewConnectedTo.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://backend-one.example", "https://backend-two.example", 0));
			}
			// Runs for handled and ignored events alike, so each user pick needs a new touch.
			spinnerTouched = false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			spinnerTouched = true;
			// Returning false lets the Spinner still handle the touch and open its dropdown.
			return false;
		}
	};

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		}
	};

	private DefaultPublisher publisher;


	/**
	 * publisher may be null; the selection handler then shows a restart hint instead of
	 * refreshing.
	 */
	public ExternalDebugToolsDialog(Context context, DefaultPublisher publisher) {
		super(context);
		this.publisher = publisher;
		// Backend environments that can be selected in the spinner

		enviromentsList.add("1");
		enviromentsList.add("tester1");
		enviromentsList.add("tester2");
		enviromentsList.add("tester3");
		enviromentsList.add("tester4");
		enviromentsList.add("dev");
		enviromentsList.add("dev2");
		enviromentsList.add("tester5");
		enviromentsList.add("tester6");
		enviromentsList.add("tester7");
		enviromentsList.add("tester8");
		enviromentsList.add("tester9");
		enviromentsList.add("tester10");
		enviromentsList.add("tester11");
		enviromentsList.add("tester12");
		enviromentsList.add("tester13");
		enviromentsList.add("tester14");
		enviromentsList.add("sdk");
		enviromentsList.add("spock");
		enviromentsList.add("clear"); // make sure "clear" on the last place in the list
		// Built after the list is filled, since the adapter reads enviromentsList.
		setContentView(createLayout());

	}

	private View createLayout() {
		ScrollView rootView = new ScrollView(getContext());
		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(layoutParams);

		LinearLayout linearLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		body.gravity = Gravity.CENTER;
		linearLayout.setLayoutParams(body);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		rootView.addView(linearLayout);

		TextView textView = new TextView(getContext());
		if (Utils.isDevBackendEnabled(getContext())) {
			textView.setText("Dev backend enabled");
		} else {
			textView.setText("Dev backend not enabled");
		}

		// Converts 10dp to pixels for the current screen; for example a density of 2.0 gives 20
		// px, used as the bottom padding under both text views.
		int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
		textView.setPadding(0, 0, 0, sidePadding);
		linearLayout.addView(textView);


		textViewConnectedTo = new TextView(getContext());
		textViewConnectedTo.setText("Connected to: " + Utils.getBackendUrl(getContext(), "https://backend-one.example", "https://backend-two.example", 0));
		textViewConnectedTo.setPadding(0, 0, 0, sidePadding);
		linearLayout.addView(textViewConnectedTo);

		spinner = new Spinner(getContext());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, enviromentsList); //selected item will look like a spinner set from XML
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnTouchListener(onTouchListener);
		spinner.setOnItemSelectedListener(onItemSelectedListener);
		// The spinner accepts input only when the dev backend is enabled; otherwise it shows the
		// list but cannot be changed.
		if (Utils.isDevBackendEnabled(getContext())) {
			spinner.setEnabled(true);
		} else {
			spinner.setEnabled(false);
		}
		linearLayout.addView(spinner);

		return rootView;
	}

	/**
	 * Builds a vertical container holding a centred "Debug tools" title at 20dp text size.
	 */
	private View createHeader() {
		LinearLayout container = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);

		TextView textView = new TextView(getContext());
		textView.setText("Debug tools");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.gravity = Gravity.CENTER;
		// The same 10dp-to-pixels conversion, used here as the title's top margin.
		int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
		layoutParams2.setMargins(0, topPadding, 0, 0);

		textView.setLayoutParams(layoutParams2);
		container.addView(textView);

		return container;
	}
}
