/*
 * Checks before save that every content entry row with specificevaluator "10" has evaluator data
 * for each evaluated object. For each such row it picks the person or org object sub-entry by
 * evaledobjtype. It then drops from a clone every object whose id matches some
 * evaluatorrealsubentry evaledobj, and collects the display names of the objects left over. All
 * missing names from all rows go into one localized message, and if any message exists the result
 * is marked failed with note type 0.
 */
package kd.hrmp.bes.business.domain.checkservice;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustEvalRelationCheckHelper {

    private static final String EVALEDOBJTYPE_PER = "10";
    private static final String EVALEDOBJTYPE_ORG = "20";
    private static final String SPECIFICEVALUATOR_YES = "10";

    public static CheckValidateMsg evaluatorSaveCheck(IFormView view){
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        // The result starts as passed and is changed only when a message is produced.
        checkValidateMsg.setPass(true);
        IDataModel model = view.getModel();
        DynamicObjectCollection contentEntry = model.getEntryEntity("contententryentity");
        List<String> msgList = new ArrayList<>(10);
        List<String> missingNames = new ArrayList<>(10);
        for(DynamicObject content : contentEntry){
            String specificevaluator = content.getString("specificevaluator");
            if(HRStringUtils.equals(SPECIFICEVALUATOR_YES,specificevaluator)){
                // When evaledobjtype is neither "10" nor "20", this empty collection and the empty
                // nameId stay in place, so the row adds no names.
                DynamicObjectCollection objInfoSubEntry = new DynamicObjectCollection();
                String nameId = "";
                String evaledObjType = content.getString("evaledobjtype");
                if(HRStringUtils.equals(evaledObjType,EVALEDOBJTYPE_PER)){
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfopersubentry");
                    nameId = "pername";
                }else if(HRStringUtils.equals(evaledObjType,EVALEDOBJTYPE_ORG)){
                    objInfoSubEntry = content.getDynamicObjectCollection("objinfoorgsubentry");
                    nameId = "orgname";
                }

                DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                String finalNameId = nameId;
                DynamicObjectCollection cloneObjInfoSubEntry = (DynamicObjectCollection) objInfoSubEntry.clone();
                List<DynamicObject> coveredObjInfos = new ArrayList<>(10);
                for(DynamicObject objInfo : cloneObjInfoSubEntry){
                    for(DynamicObject evaluatorReal : evaluatorRealSubEntry){
                        // The ids are compared as primitive longs, so == compares values. An
                        // object matched by several evaluator rows is added several times, and
                        // removeAll still drops it.
                        if(objInfo.getLong("id") == evaluatorReal.getLong("evaledobj")){
                            coveredObjInfos.add(objInfo);
                        }
                    }
                }
                // What remains after removal are the evaluated objects that no evaluator row
                // references.
                cloneObjInfoSubEntry.removeAll(coveredObjInfos);
                if(cloneObjInfoSubEntry.size() != 0){
                    for(DynamicObject objInfo : cloneObjInfoSubEntry){
                        // For example, with objects of id 1 and id 2 and evaluator rows that
                        // reference only id 1, the name of object 2 is added.
                        missingNames.add(objInfo.getString(finalNameId));
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(missingNames)) {
            String res = getSplicingResults(missingNames);
            // All names from every row are merged into a single message, for example ["A","B"]
            // becomes “A”、“B”.
            msgList.add(String.format(ResManager.loadKDString("请为%s设置评价者数据。", "AdjustEvalRelationCheckHelper_3", "hrmp-bes-business"), res));
        }

        if (CollectionUtils.isNotEmpty(msgList)) {
            checkValidateMsg.setPass(false);
            checkValidateMsg.setNoteType(0);
            checkValidateMsg.setMsgList(msgList);
        }
        return checkValidateMsg;
    }

    /**
     * Each name is wrapped in full-width quotes, and the names are joined with the 、 separator.
     */
    private static String getSplicingResults(List<String> strList) {
        return strList.stream().map(str -> "“" + str + "”")
                .collect(Collectors.joining("、"));
    }
}
