/*
 * Opens a Swing window for setting the game clock and the shared Weather instance by hand. start
 * builds the window, and each control's listener pushes its value straight into World, its Sky or
 * Weather.getInstance(). Most sliders are then set twice so that their listener fires with the
 * starting value. Only one window is open at a time, because start disposes the previous
 * instance's frame and takes over the static instance. The game calls updateTimeInputs and
 * updateTimeLabel to follow the running clock, and closing the window clears the weather override,
 * unfreezes time and resets the time offset to zero.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.World;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Separate class which adds UI controls for editing weather
 *
 */
public final class WeatherControls {
    final World world;
    private JFrame frame;

    /**
     * Limits a text field to whole numbers from min to max, both inclusive, by checking each
     * replacement against the full text it would produce.
     */
    class TimeFilter extends DocumentFilter {

        final int min, max;

        public TimeFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            // Direct inserts are only uppercased and are not range checked; typing and setText
            // reach the filter through replace.
            fb.insertString(offset, text.toUpperCase(), attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {

            // The candidate text is built first so the check covers the whole field and not just
            // the typed characters: with 2 in the hour field, typing 5 gives 25, which exceeds 23
            // and is dropped.
            StringBuilder newStr = new StringBuilder(fb.getDocument().getText(0, fb.getDocument().getLength()));
            newStr.replace(offset, offset + length, text);

            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i)))
                    return;
            }

            // An empty candidate fails to parse and is rejected too, so replacing the whole field
            // with nothing is refused.
            try {
                int newNumber = Integer.parseInt(newStr.toString());
                if (newNumber < min || newNumber > max)
                    return;
            }
            catch (NumberFormatException nfe) {
                return;
            }

            fb.replace(offset, length, text.toUpperCase(), attrs);
        }
    }

    private JTextField hourInput, minuteInput;
    private JLabel currentTimeLabel;

    /**
     * -1 never matches a real time, so the first updateTimeLabel call always writes the label.
     */
    private int lastHour = -1, lastMinute = -1;

    public void updateTimeInputs(int hour, int minute) {
        // Skipped before start has built the fields and while the user is typing in either one, so
        // the running clock never overwrites a half-entered time.
        if (hourInput == null || hourInput.hasFocus() || minuteInput.hasFocus())
            return;

        // Single digits are zero-padded, so 7 becomes 07.
        hourInput.setText(hour < 10 ? "0" + hour : "" + hour);
        minuteInput.setText(minute < 10 ? "0" + minute : "" + minute);
    }

    public void updateTimeLabel(int hour, int minute){
        // An unchanged hour and minute skip setText, avoiding a label update on every frame.
        if (currentTimeLabel == null || (hour == lastHour && minute == lastMinute))
            return;
        lastHour = hour;
        lastMinute = minute;
        String hourS = hour < 10 ? "0" + hour : "" + hour;
        String minuteS = minute < 10 ? "0" + minute : "" + minute;
        currentTimeLabel.setText(" Current time: " + hourS + ":" + minuteS);
    }

    public WeatherControls(World world){
        this.world = world;
    }

    private static WeatherControls instance;
    public void start() {
        if (instance != null) {
            instance.frame.setVisible(false);
            instance.frame.dispose();
        }
        instance = this;

        frame = new JFrame("Wurm Weather Control");
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(0, 1));

        // The slider counts minutes of a day, 0 to 1440, and the offset is passed as that value
        // times 60, matching the seconds-based world time divided by 60 below.
        final JSlider timeSlider = new JSlider(0, 60*24);
        timeSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                world.setWurmTimeOffset((long)timeSlider.getValue() * 60);

                // While time is frozen, it is unfrozen just long enough for setTime to run with
                // the new offset and then frozen again.
                if (world.getSky().isTimeFrozen()) {
                    world.getSky().setTimeFrozen(false);
                    world.getSky().setTime();
                    world.getSky().setTimeFrozen(true);
                }
            }
        });
        panel.add(labelComponent("Timeoffset: ", timeSlider));
        // JSlider notifies only on a real change and starts at the midpoint of its range, here
        // 720, so stepping to the far end first makes sure the listener fires for the final value
        // 0.
        timeSlider.setValue(60 * 24);
        timeSlider.setValue(0);

        final JPanel timePanel = new JPanel();
        ActionListener timeInputListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Enter in either field submits both. An empty field counts as 0; if the hour
                // fails to parse, the minute also stays 0, while a failing minute keeps the parsed
                // hour.
                int hour = 0, minute = 0;
                try {
                    hour = hourInput.getText().isEmpty() ? 0 : Integer.parseInt(hourInput.getText());
                    minute = minuteInput.getText().isEmpty() ? 0 : Integer.parseInt(minuteInput.getText());
                }
                catch (NumberFormatException nfe) { }

                world.setWurmTimeOffsetFromTime(hour, minute, 0);
            }
        };
        hourInput = new JTextField();
        AbstractDocument hourDoc = (AbstractDocument) hourInput.getDocument();
        hourDoc.setDocumentFilter(new TimeFilter(0, 23));
        hourInput.setColumns(2);
        hourInput.addActionListener(timeInputListener);

        minuteInput = new JTextField();
        AbstractDocument minuteDoc = (AbstractDocument) minuteInput.getDocument();
        minuteDoc.setDocumentFilter(new TimeFilter(0, 59));
        minuteInput.setColumns(2);
        minuteInput.addActionListener(timeInputListener);

        final JCheckBox freezeTimeCheckbox = new JCheckBox("Freeze time");
        freezeTimeCheckbox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                world.getSky().setTimeFrozen(freezeTimeCheckbox.isSelected());
            }
        });
        JLabel setTimeLabel = new JLabel("Set time: ");
        currentTimeLabel = new JLabel();
        timePanel.add(setTimeLabel);
        timePanel.add(hourInput);
        timePanel.add(minuteInput);
        timePanel.add(currentTimeLabel);
        timePanel.add(freezeTimeCheckbox);
        // Alignment 0 is FlowLayout.LEFT, with no gaps between components.
        timePanel.setLayout(new FlowLayout(0, 0, 0));

        // The world time is in seconds: 90000 gives 1500 minutes and 25 hours, shown as 01:00.
        final long totalMinutes = world.getWurmTime() / 60L;
        final long totalHours = totalMinutes / 60L;

        updateTimeLabel((int)(totalHours % 24L), (int)(totalMinutes % 60L));
        panel.add(timePanel);

        final JSlider windDirSlider = new JSlider(0, 360);
        windDirSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // Every weather slider dereferences Weather.getInstance(), so a Weather must exist
                // before the window is used.
                Weather.getInstance().setWindDir((float)windDirSlider.getValue());
            }
        });
        panel.add(labelComponent("Wind angle: ", windDirSlider));
        // The default is 180, the midpoint, so setting 0 first makes the second call fire.
        windDirSlider.setValue(0); windDirSlider.setValue(180);

        final JSlider windForceSlider = new JSlider(-50, 50);
        windForceSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // The range -50 to 50 becomes a force of -0.5 to 0.5, with negative values passed
                // through.
                Weather.getInstance().setWindForce((float)windForceSlider.getValue()/(float)100.0);
            }
        });
        panel.add(labelComponent("Wind force: ", windForceSlider));
        windForceSlider.setValue(-50); windForceSlider.setValue(0);
        
        final JSlider cloudSlider = new JSlider(0, 100);
        cloudSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // 0 to 100 maps to 0 to 1, exactly the range setCloudiness accepts.
                Weather.getInstance().setCloudiness((float)cloudSlider.getValue()/(float)100.0);
            }
        });
        panel.add(labelComponent("Cloudiness: ", cloudSlider));
        cloudSlider.setValue(100);
        cloudSlider.setValue(0);

        final JSlider rainSlider = new JSlider(0, 100);
        rainSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // setRain only marks the weather dirty, so the renderer and sound update on the
                // next Weather tick.
                Weather.getInstance().setRain((float)rainSlider.getValue()/(float)100.0);
            }
        });
        panel.add(labelComponent("Rain: ", rainSlider));
        rainSlider.setValue(100); rainSlider.setValue(0);
        
        final JSlider tempSlider = new JSlider(-100, 100);
        tempSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // The raw slider value, -100 to 100, is passed without scaling.
                Weather.getInstance().setTemperature(tempSlider.getValue());
            }
        });
        panel.add(labelComponent("Temperature: ", tempSlider));
        // The default is 0 here, so a single call to 20 already fires the listener.
        tempSlider.setValue(20);

        final JSlider fogSlider = new JSlider(0, 100);
        fogSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // The field is written directly, so no dirty flag is set and no sound or
                // precipitation update follows; getSunFade and getFoginess see the value at once.
                Weather.getInstance().foginess = (float)fogSlider.getValue()/(float)100.0;
            }
        });
        panel.add(labelComponent("Foggyness: ", fogSlider));
        fogSlider.setValue(100);
        fogSlider.setValue(0);
        
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(final WindowEvent e) {
                Weather weather = Weather.getInstance();
                weather.setIgnoreWeather(false);
                world.getSky().setTimeFrozen(false);
                world.setWurmTimeOffset(0);
            }
        });

        frame.setContentPane(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
    }

    public static WeatherControls getInstance() {
        return instance;
    }

    private JComponent labelComponent(final String label, final JComponent component) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The strings "West" and "Center" equal the BorderLayout WEST and CENTER constants.
        panel.add(new JLabel(label), "West");
        panel.add(component, "Center");
        return panel;
    }
}
