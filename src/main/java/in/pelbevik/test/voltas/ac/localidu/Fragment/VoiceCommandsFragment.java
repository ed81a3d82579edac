/*
 * Shows the built-in voice phrases for the air conditioner as an expandable list grouped by
 * command. onCreateView inflates the layout and has prepareListData build two things: a list of
 * group titles and a map from each title to its phrases. It then hands both to
 * VoiceCommandsListAdapter. Each command class supplies one details string made of a title, a
 * colon and comma-separated phrases. The fan, swing and temperature phrases get a bracketed
 * placeholder suffix showing what the user must say after them.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import in.pelbevik.test.voltas.ac.localidu.Adapter.VoiceCommandsListAdapter;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACFanSpeedCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACOffCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACOnCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACSwingCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACTemperatureCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceCommandsFragment extends Fragment {

    private View rootView;
    private ExpandableListView expListViewCommands;
    private VoiceCommandsListAdapter listAdapter;
    /**
     * Group titles in display order. Indexes 0 to 4 hold the on, off, fan, swing and temperature
     * titles, and the map puts at the end of prepareListData rely on that order.
     */
    private List<String> listDataHeader;
    /**
     * Maps each title to its phrase list. Two commands with the same title would share one key,
     * and the later list would replace the earlier one.
     */
    private HashMap<String, List<String>> listDataChild;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_voice_commands, container, false);

        // get the listview
        expListViewCommands = (ExpandableListView) rootView.findViewById(R.id.expListViewCommands);

        // preparing list data
        prepareListData();

        // initialize adapter
        listAdapter = new VoiceCommandsListAdapter(getActivity(), listDataHeader, listDataChild);

        // set adapter to listview
        expListViewCommands.setAdapter(listAdapter);

        return rootView;
    }

    /**
     * Splits each details string on ':' and uses part 0 as the title and part 1, split on ',', as
     * the phrases. For example 'Power On:turn on,switch on' gives the title 'Power On' and the
     * phrases 'turn on' and 'switch on'. A string with no ':' has no part 1 and throws
     * ArrayIndexOutOfBoundsException. Text after a second ':' is dropped, and spaces after commas
     * are kept.
     */
    private void prepareListData() {
        // Both collections are rebuilt on each call, so a recreated view does not append duplicate
        // groups.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();

        // Adding child data
        String[] voiceCommandDetails;
        String[] voiceCommands;

        // ---------------------------------------------------------------
        // Adding ON Commands and details
        // ---------------------------------------------------------------
        voiceCommandDetails = SmartACOnCommand.getCommandDetails().split(":");
        voiceCommands = voiceCommandDetails[1].split(",");

        listDataHeader.add(voiceCommandDetails[0]);

        List<String> onCommands = new ArrayList<String>();
        for (String voiceCommand : voiceCommands) {
            onCommands.add(voiceCommand);
        }

        // ---------------------------------------------------------------
        // Adding OFF Commands and details
        // ---------------------------------------------------------------
        voiceCommandDetails = SmartACOffCommand.getCommandDetails().split(":");
        voiceCommands = voiceCommandDetails[1].split(",");

        listDataHeader.add(voiceCommandDetails[0]);

        List<String> offCommands = new ArrayList<String>();
        for (String voiceCommand : voiceCommands) {
            offCommands.add(voiceCommand);
        }

        // ---------------------------------------------------------------
        // Adding FAN Commands and details
        // ---------------------------------------------------------------
        voiceCommandDetails = SmartACFanSpeedCommand.getCommandDetails().split(":");
        voiceCommands = voiceCommandDetails[1].split(",");

        listDataHeader.add(voiceCommandDetails[0]);

        List<String> fanCommands = new ArrayList<String>();
        for (String voiceCommand : voiceCommands) {
            // Appends the FAN MODE placeholder in angle brackets, so 'set fan' is shown with the
            // placeholder after it to mark the mode the user speaks next.
            fanCommands.add(voiceCommand + " <FAN MODE>");
        }

        // ---------------------------------------------------------------
        // Adding SWING Commands and details
        // ---------------------------------------------------------------
        voiceCommandDetails = SmartACSwingCommand.getCommandDetails().split(":");
        voiceCommands = voiceCommandDetails[1].split(",");

        listDataHeader.add(voiceCommandDetails[0]);

        List<String> swingCommands = new ArrayList<String>();
        for (String voiceCommand : voiceCommands) {
            // Swing phrases are followed by an on or off word, shown as a bracketed placeholder.
            swingCommands.add(voiceCommand + " <ON/OFF>");
        }

        // ---------------------------------------------------------------
        // Adding TEMPERATURE Commands and details
        // ---------------------------------------------------------------
        voiceCommandDetails = SmartACTemperatureCommand.getCommandDetails().split(":");
        voiceCommands = voiceCommandDetails[1].split(",");

        listDataHeader.add(voiceCommandDetails[0]);

        List<String> tempCommands = new ArrayList<String>();
        for (String voiceCommand : voiceCommands) {
            // Temperature phrases are followed by a number, shown as the bracketed range 16 to 30.
            tempCommands.add(voiceCommand + " <16 to 30>");
        }

        // Titles are read back by index, so this order must match the order in which they were
        // added above.
        listDataChild.put(listDataHeader.get(0), onCommands); // Header, Child data
        listDataChild.put(listDataHeader.get(1), offCommands);
        listDataChild.put(listDataHeader.get(2), fanCommands);
        listDataChild.put(listDataHeader.get(3), swingCommands);
        listDataChild.put(listDataHeader.get(4), tempCommands);
    }
}
