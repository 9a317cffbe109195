package nova.script;

import java.util.Map;

import nova.script.host.Control;
import nova.script.host.Slider;
import nova.script.host.Spinner;
import nova.script.util.NSUtil;

/**
 * Generator of controls from a control schema (or a schema's name): a slider takes lo, hi, dec and
 * step, a spinner its value, lo, hi and dec and those of its exponent (exponent, elo, ehi, edec,
 * evalue). Entries the schema leaves out are passed as null.
 */
public class ControlGen extends Generator
{
    private Map schema;
    private Control.ControlType controlType;

    public ControlGen(Object config)
    {
        schema = (Map) NSUtil.toScenario(config, null);
        controlType = Control.ControlType.valueOf(((String) schema.get("specifies")).toUpperCase());
    }

    public Control newInstance(String name)
    {
        if (controlType == Control.ControlType.SLIDER)
            return Slider.newSlider(name, schema.get("lo"), schema.get("hi"), schema.get("dec"), schema.get("step"));
        return Spinner.newSpinner(name, schema.get("value"), schema.get("lo"), schema.get("dec"), schema.get("hi"),
                                  schema.get("exponent"), schema.get("elo"), schema.get("ehi"), schema.get("edec"),
                                  schema.get("evalue"));
    }
}
