// Stand-in for the platform's Container control: keeps the controls added to it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public void addControls(List<Control> controls) {
        items.addAll(controls);
    }

    public List<Control> getItems() {
        return items;
    }
}
