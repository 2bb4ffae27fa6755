/*
 * Helpers for the setup check tests: they create unsaved objects by entity name, add entry rows
 * with generated ids, apply name/value pairs, save rows through Example.save, build form views and
 * compare a CheckValidateMsg. employed stores two persons whose labour status chains end at two
 * different status periods, so that lookups by phone can tell the employed person from the one who
 * has left.
 */
package kd.hrmp.bes.business.checkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;
import kd.hrmp.bes.example.Example;

/** Data of the setup-check tests: objects, entry rows (with ids) and form views set from name/value pairs. */
final class CheckData {

    /**
     * The object is generated empty and is not saved.
     */
    static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        return put(obj, nameValues);
    }

    /**
     * The pairs go into a HashMap, so unlike Map.of a value may be null; the generated id of the
     * saved row is returned.
     */
    static long save(String entity, Object... nameValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        return Example.save(entity, values);
    }

    /** Stores a person employed (labour status period 1010) and one who has left, known by their phones (and phone@mail.example). */
    static void employed(String phoneIn, String phoneLeft) {
        // The period with fixed id 1010 marks the employed person; a second period with a
        // generated id is used for the person who has left.
        save("hbss_labrelstatusprd", "id", 1010L);
        long left = save("hbss_labrelstatusprd");
        for (String phone : new String[]{phoneIn, phoneLeft}) {
            long person = save("hrpi_person", "name", phone);
            save("hrpi_percontact", "person", person, "phone", phone, "busemail", phone + "@mail.example", "iscurrentversion", "1", "datastatus", "1");
            // Each person gets the chain person → employment relation → labour status → status
            // category → period, and the period differs only by phone.
            long cls = save("hbss_labrelstatuscls", "labrelstatusprd", phone.equals(phoneIn) ? 1010L : left);
            save("hrpi_empentrel", "person", person, "laborrelstatus", save("hbss_laborrelstatus", "labrelstatuscls", cls));
        }
    }

    static DynamicObject row(DynamicObject parent, String entry, Object... nameValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        // The id is set before the pairs, so a pair named "id" overrides it.
        row.set("id", ID.genLongId());
        return put(row, nameValues);
    }

    static DynamicObject put(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    static FormView view(String formId, DynamicObject dataEntity, IFormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(parameter, dataEntity);
        // The parent may be null, as it is in the adjusted relation test.
        view.setParentView(parent);
        return view;
    }

    static void assertMsg(CheckValidateMsg msg, boolean pass, int noteType, String... messages) {
        // Messages are compared as an exact ordered list, so passing no messages expects an empty
        // list.
        assertEquals(List.of(messages), msg.getMsgList(), msg.toString());
        assertEquals(pass, msg.getPass(), msg.toString());
        assertEquals(noteType, msg.getNoteType(), msg.toString());
    }
}
