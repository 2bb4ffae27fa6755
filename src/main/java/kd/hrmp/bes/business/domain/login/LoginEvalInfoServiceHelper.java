/*
 * Checks the custom parameters of an evaluation form before it opens and fills in missing ones,
 * for two link styles. A shared link carries urlType "1" with taskId and contentId; a per-person
 * link carries a bizCustomParam id that points to a saved login parameter record.
 * handleCustomParam first calls verifyLinkParameter, which cancels the open on bad input, and then
 * sets employeeId, evalbodyId or evaluatorid on the show parameter. handleTaskStatusValidate and
 * handleEvaluatorValidate later read those parameters from the open view and report problems
 * through the caller's consumer. The logged-in user's employee id comes from a remote person
 * service.
 */
package kd.hrmp.bes.business.domain.login;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.web.vo.HrUserContext;
import kd.bos.ext.hr.web.vo.HrUserVO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;

/**
 * @Description 登录相关的参数处理工具类
 */
public class LoginEvalInfoServiceHelper {

    /**
     * Helper for the bes_evaltask entity, shared by every task lookup below.
     */
    public static final HRBaseServiceHelper EVAL_TASK_REPOSITORY = new HRBaseServiceHelper("bes_evaltask");

    /**
     * Used only for the task-status check in handleTaskStatusValidate.
     */
    private static final EvalTaskComValidatorService EVAL_TASK_COM_VALIDATOR_SERVICE = new EvalTaskComValidatorService();

    private static final Log LOG = LogFactory.getLog(LoginEvalInfoServiceHelper.class);

    /**
     * 获取用户的人员信息id和人员id
     *
     * @return 用户的人员信息id和人员id
     */
    private static Map<String, Object> getPersonModelId() {
        // Calls getPersonModelId on the hrpi IHRPIPersonService with no arguments. The unchecked
        // cast expects a map, whose data.employee entry getUserEmployeeId reads.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp",
                "hrpi",
                "IHRPIPersonService",
                "getPersonModelId",
                new Object[0]);
    }

    /**
     * 处理自定义参数
     *
     * @param preOpenFormEventArgs 界面参数
     */
    public static void handleCustomParam(PreOpenFormEventArgs preOpenFormEventArgs) {
        // Invalid links stop here, because verifyLinkParameter has already cancelled the open. Its
        // early true results for proxy fill, imitate and formevaltaskreal let the code below run.
        if (!verifyLinkParameter(preOpenFormEventArgs)) {
            return;
        }
        FormShowParameter showParameter = preOpenFormEventArgs.getFormShowParameter();
        //代填时无需处理
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        // Proxy-filled records keep their parameters as given. The flag must be a String, or the
        // cast throws ClassCastException.
        if (ispoxyrecord != null && HRStringUtils.equals((String) showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return;
        }

        Object urlTypeObj = showParameter.getCustomParam("urlType");
        // Shared link: works out which employee is filling the form. A missing task or content id,
        // or an unknown task, cancels the open.
        if (urlTypeObj != null && HRStringUtils.equals(urlTypeObj.toString(), "1")) {
            Object taskId = showParameter.getCustomParam("taskId");
            Object contentId = showParameter.getCustomParam("contentId");
            //根据任务id和内容id拿到任务的内容实体
            //获取登录人的id.
            //获取内容实体的执行人的类型
            if (taskId == null || contentId == null) {
                validateFail(preOpenFormEventArgs);
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            // Loads the full task so that its content entries and realorcryptonym can be read.
            DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne(taskId);
            if (evalTaskDO == null) {
                validateFail(preOpenFormEventArgs);
                return;
            }
            //查看当前内容的匿名或真实模式

            Optional<DynamicObject> contentOp =
                    evalTaskDO.getDynamicObjectCollection("contententryentity")
                            .stream()
                            .filter(content -> content.getLong("id") == Long.parseLong(contentId.toString()))
                            .findFirst();
            // An unknown content id returns without cancelling the open and without setting
            // employeeId.
            if (!contentOp.isPresent()) {
                return;
            }
            DynamicObject contentDO = contentOp.get();
            //如果是匿名模式。真实模式并且执行人不是仅本人，员工id从登录的用户自获取
            //真实模式且执行人为仅本人时，在跟踪真实评价人表取数。根据任务id，内容id，当前登录人的信息获取。
            if (HRStringUtils.equals(evalTaskDO.getString("realorcryptonym"), "1")
                    && HRStringUtils.equals(contentDO.getString("specificevaluator"),"10")){
                // With realorcryptonym "1" and specificevaluator "10", the employee and evaluation
                // body come from the bes_trackevaluatorreal row that matches the task, the content
                // and the current user. If no row matches, nothing is set.
                HRBaseServiceHelper serviceHelper=HRBaseServiceHelper.create("bes_trackevaluatorreal");
                DynamicObject dynamicObject=serviceHelper.queryOriginalOne("evalinternalper,evalbody", new QFilter[]{
                        new QFilter("evaltask", QCP.equals,Long.parseLong(taskId.toString())),
                        new QFilter("taskcontentid", QCP.equals,Long.parseLong(contentId.toString())),
                        new QFilter("user", QCP.equals,currUserId),
                });
                    if (dynamicObject!= null){
                        showParameter.setCustomParam("employeeId",dynamicObject.getLong("evalinternalper"));
                        showParameter.setCustomParam("evalbodyId",dynamicObject.getLong("evalbody"));
                    }
            }else {
                // Every other case uses the logged-in user's employee id. For specificevaluator
                // "10" it is set even when the lookup returned 0; otherwise only a non-zero id is
                // set. Example: with no person data the id is 0, so employeeId stays unset unless
                // specificevaluator is "10".
                long userEmployeeId = getUserEmployeeId();
                if (HRStringUtils.equals(contentDO.getString("specificevaluator"),
                        "10")) {
                    showParameter.setCustomParam("employeeId", userEmployeeId);
                } else if (userEmployeeId != 0L) {
                    showParameter.setCustomParam("employeeId", userEmployeeId);
                }
            }
        }
        // Runs for both link styles. The saved record's evaluatortype decides where evaluatorid
        // comes from: type "2" takes the HR user context's real business user id, and type "1"
        // takes the person service's employee id.
        Object bizCustomParamId = showParameter.getCustomParam("bizCustomParam");
        if (bizCustomParamId != null) {
            //有效则根据自定义参数的id，找到当前的bizName,根据进入路径是真实的还是匿名的。
            //如果是外部人员，需要填入外部人员的id
            DynamicObject loginBizParamDO = LoginBizParamDomainService.getInstance()
                    .queryOne(bizCustomParamId);
            if (loginBizParamDO != null) {
                String evaluatorType = loginBizParamDO.getString("evaluatortype");
                if (HRStringUtils.equals(evaluatorType, "2")) {//外部员工
                    HrUserVO hrUserVO = HrUserContext.get();
                    showParameter.setCustomParam("evaluatorid", hrUserVO.getRealBizUserId());
                }
                //如果是内部员工则获取内部员工的信息
                if (HRStringUtils.equals(evaluatorType, "1")) {
                    showParameter.setCustomParam("evaluatorid", getUserEmployeeId());
                }
            }
        }

    }

    /**
     * Returns true when the open may go ahead, and false after cancelling it through validateFail.
     * The proxy-fill, imitate and formevaltaskreal flags skip every check. Otherwise a present
     * urlType must be "1", with numeric taskId and contentId naming an existing task that has that
     * content entry. Without urlType, a numeric bizCustomParam must name an existing login
     * parameter record.
     */
    public static boolean verifyLinkParameter(PreOpenFormEventArgs preOpenFormEventArgs) {
        FormShowParameter showParameter = preOpenFormEventArgs.getFormShowParameter();
        //代填标识
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        if (ispoxyrecord != null && HRStringUtils.equals((String) showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return true;
        }
        Object imitate = showParameter.getCustomParam("imitate");
        if (imitate != null && HRStringUtils.equals((String) showParameter.getCustomParam("imitate"), "1")) {
            return true;
        }
        //验证虚拟跟评人
        if (checkIsFormEvalTaskReal(showParameter)) {
            return true;
        }
        boolean result;
        Object urlTypeObj = showParameter.getCustomParam("urlType");
        Object bizCustomParamObj = showParameter.getCustomParam("bizCustomParam");
        if (Objects.nonNull(urlTypeObj)) {
            String urlType = String.valueOf(urlTypeObj);
            if (HRStringUtils.equals(urlType, "1")) {
                try {
                    // taskId and contentId must be String parameters. A null value throws
                    // NumberFormatException and another type throws ClassCastException; both end
                    // in a cancelled open.
                    long evalTaskId = Long.parseLong((String) showParameter.getCustomParam("taskId"));
                    long contentId = Long.parseLong((String) showParameter.getCustomParam("contentId"));
                    // Only contententryentity is loaded, which is enough for the membership check
                    // below.
                    DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne("contententryentity", evalTaskId);
                    if (evalTaskDO == null) {
                        result = false;
                        validateFail(preOpenFormEventArgs);
                    } else {
                        DynamicObjectCollection contentEntryEntity =
                                evalTaskDO.getDynamicObjectCollection("contententryentity");
                        if (contentEntryEntity.stream().anyMatch(dy -> dy.getLong("id") == contentId)) {
                            result = true;
                        } else {
                            result = false;
                            validateFail(preOpenFormEventArgs);
                        }
                    }
                } catch (NumberFormatException exception) {
                    result = false;
                    validateFail(preOpenFormEventArgs);
                } catch (Exception exception) {
                    // Any other lookup failure is logged and treated as an invalid link instead of
                    // being thrown on.
                    LOG.warn("LoginEvalInfoServiceHelper.verifyLinkParameter_1 error: ", exception);
                    result = false;
                    validateFail(preOpenFormEventArgs);
                }
            } else {
                // A urlType other than "1" is rejected, even when bizCustomParam is also present.
                result = false;
                validateFail(preOpenFormEventArgs);
            }
        } else {
            if (Objects.nonNull(bizCustomParamObj)) {
                try {
                    // String.valueOf accepts a Long or a numeric string here. The resulting id
                    // must exist in bes_loginbizparam.
                    long bizParam = Long.parseLong(String.valueOf(bizCustomParamObj));
                    boolean exists = LoginBizParamDomainService.REPOSITORY.isExists(bizParam);
                    if (!exists) {
                        validateFail(preOpenFormEventArgs);
                        result = false;
                    } else {
                        result = true;
                    }
                } catch (NumberFormatException exception) {
                    validateFail(preOpenFormEventArgs);
                    result = false;
                } catch (Exception exception) {
                    LOG.warn("LoginEvalInfoServiceHelper.verifyLinkParameter_2 error: ", exception);
                    result = false;
                    validateFail(preOpenFormEventArgs);
                }
            } else {
                // Neither urlType nor bizCustomParam is present, so the link is not one of the
                // known styles.
                validateFail(preOpenFormEventArgs);
                result = false;
            }
        }
        return result;
    }

    private static boolean checkIsFormEvalTaskReal(FormShowParameter showParameter) {
        Object formevaltaskreal = showParameter.getCustomParam("formevaltaskreal");
        // Only the exact String "true" counts. The parameter must be a String, or the cast throws.
        if (formevaltaskreal != null && HRStringUtils.equals((String) showParameter.getCustomParam("formevaltaskreal"),
                "true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels the pending open with a fixed message. Callers still return their own result flag.
     */
    private static void validateFail(PreOpenFormEventArgs preOpenFormEventArgs) {
        preOpenFormEventArgs.setCancel(true);
        preOpenFormEventArgs.setCancelMessage("Illegal link parameter");
    }

    /**
     * True only when urlType, compared as a string, is "1", which is the shared-link style.
     */
    public static boolean isOneUrlManyPersonMode(FormShowParameter showParameter) {
        Object urlTypeObj = showParameter.getCustomParam("urlType");
        if (urlTypeObj == null) {
            return false;
        }
        return HRStringUtils.equals(urlTypeObj.toString(), "1");
    }

    /**
     * Returns true when the task may be filled and false otherwise. Only the validator's error
     * message reaches the consumer; the other false cases report nothing. The task id comes from
     * the saved login record when bizCustomParam resolves, and from the taskId parameter
     * otherwise.
     */
    public static boolean handleTaskStatusValidate(IFormView formView, BiConsumer<IFormView, String> consumer) {
        Object bizCustomParamId = formView.getFormShowParameter().getCustomParam("bizCustomParam");
        Object evalTaskId;
        DynamicObject dynamicObject = LoginBizParamDomainService.getInstance()
                .queryOne(bizCustomParamId);
        if (dynamicObject != null) {
            evalTaskId = dynamicObject.getLong("evaltaskid");
        } else {
            evalTaskId = formView.getFormShowParameter().getCustomParam("taskId");
        }
        // 处理任务状态
        if (evalTaskId == null || Long.parseLong(evalTaskId.toString()) == 0L) {
            return false;
        }

        //如果是实时跟评的状态则跟评他
        DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne(evalTaskId);
        if (evalTaskDO == null) {
            return false;
        } else {
            String realorcryptonym = evalTaskDO.getString("realorcryptonym");
            String evaltaskstatus = evalTaskDO.getString("evaltaskstatus");
            // A task with realorcryptonym "1" and status "E" passes without going through the
            // status validator.
            if (HRStringUtils.equals(realorcryptonym, "1") && HRStringUtils.equals(evaltaskstatus, "E") ){
                return true;
            }
        }

        // Any non-empty message from the validator counts as a failure and is passed to the
        // consumer.
        String errorMsg = EVAL_TASK_COM_VALIDATOR_SERVICE.validatorTaskStatus(Long.parseLong(evalTaskId.toString()));
        if (HRStringUtils.isNotEmpty(errorMsg)) {
            consumer.accept(formView, errorMsg);
            return false;
        }
        return true;

    }

    /**
     * Checks the evaluator that handleCustomParam filled in, so it must run after that method.
     * Proxy-filled forms pass, shared links need employeeId, and per-person links follow the saved
     * record. Every failure shows the same localized not-found message through the consumer.
     */
    public static boolean handleEvaluatorValidate(IFormView formView, BiConsumer<IFormView, String> consumer) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        boolean isOneUrlManyPersonMode = isOneUrlManyPersonMode(showParameter);
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        if (ispoxyrecord != null && HRStringUtils.equals((String) showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return true;
        }
        boolean result = true;
        if (isOneUrlManyPersonMode) {
            Object employeeId = showParameter.getCustomParam("employeeId");
            if (employeeId == null) {
                result = false;
            }
        } else {
            // 一次性批量任务：使用bizName
            // 1.如果是真实，需要获取当前用户的id，与bizName对应登录命中参数 评价人id比较
            // 2.如果是外部，则需要获取免密登录的evaluatorid

            Object bizCustomParam = showParameter.getCustomParam("bizCustomParam");
            DynamicObject bizCustomParamDO = LoginBizParamDomainService.getInstance()
                    .queryOne(bizCustomParam);
            // When bizCustomParam is absent, queryOne returns null and this check passes.
            if (bizCustomParamDO != null) {
                String realOrAnony = bizCustomParamDO.getString("realoranony");
                String evaluatorType = bizCustomParamDO.getString("evaluatortype");
                // Real-name record: an internal evaluator (type "1") must be the logged-in
                // employee, and an external one (type "2") needs the evaluatorid that
                // handleCustomParam set from the user context.
                if (HRStringUtils.equals(realOrAnony, "1")) {
                    //真实
                    if (HRStringUtils.equals(evaluatorType, "1")) {
                        long employeeId = getUserEmployeeId();
                        //判断当前用户是否与内部评价人一致
                        if (employeeId != bizCustomParamDO.getLong("evaluatorid")) {
                            LOG.info("LoginEvalInfoServiceHelper.verifyEvaluator false loginEmployee:{} originEmployee:{}",
                                    employeeId, bizCustomParamDO.getLong("evaluatorid"));
                            result = false;
                        }
                    }
                    if (HRStringUtils.equals(evaluatorType, "2")) {
                        Object evaluatorId = showParameter.getCustomParam("evaluatorid");
                        if (evaluatorId == null) {
                            LOG.info("LoginEvalInfoServiceHelper.verifyEvaluator outEvaluator not find");
                            result = false;
                        }
                    }
                } else {
                    //匿名，并且执行人为他人，需要验证评价人
                    long evalContentId = bizCustomParamDO.getLong("evalcontentid");
                    DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne("anonmode",
                            new QFilter("contententryentity.id", QCP.equals, evalContentId).toArray());
                    if (evalTaskDO == null) {
                        result = false;
                    }
                    DynamicObject evalContentDO = evalTaskDO == null ? null :
                            evalTaskDO.getDynamicObjectCollection("contententryentity")
                                    .stream().filter(content -> evalContentId == content.getLong("id"))
                                    .findFirst().orElse(null);
                    // Only anonmode "10" requires an evaluatorid. Other modes, or a task without
                    // the matching entry, leave result unchanged.
                    if (evalContentDO != null &&
                            HRStringUtils.equals(evalContentDO.getString("anonmode"), "10")) {
                        //匿名需要登录，验证评价人是否为空
                        Object evaluatorId = showParameter.getCustomParam("evaluatorid");
                        if (evaluatorId == null) {
                            LOG.info("LoginEvalInfoServiceHelper.verifyEvaluator anonymousNeedLogin not evaluator");
                            result = false;
                        }
                    }
                }
            }
        }
        if (!result) {
            consumer.accept(formView, ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0",
                    "hrmp-bes-business", new Object[]{}));
        }
        return result;
    }

    /**
     * Walks the person-service result down to data.employee and parses it. An empty map, missing
     * data or a missing employee each return 0, which callers treat as no employee. A non-numeric
     * employee value throws NumberFormatException.
     */
    private static long getUserEmployeeId() {
        Map<String, Object> personModelId = getPersonModelId();
        if (CollectionUtils.isEmpty(personModelId)) {
            return 0L;
        }
        Object data = personModelId.get("data");
        if (data == null) {
            return 0L;
        }
        Map<String, Object> dataMap = (Map<String, Object>) data;
        Object employee = dataMap.get("employee");
        if (employee == null) {
            return 0L;
        }
        return Long.parseLong(String.valueOf(employee));
    }

}
