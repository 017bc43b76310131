/*
 * Backs the account create and edit screens by moving values between ADF bindings and
 * pageFlowScope through EL and by keeping the duplicate-check choice in the inherited list map.
 * initDupeCheck stores the organization name that the two message getters later read.
 * initDupeCheckView preselects one entry, and handleSubmit turns the chosen entry into a "Commit"
 * or "Select" outcome. The hierarchy picker runs in two passes through hierPickerInit. The first
 * call sets page flow and application scope values and launches the picker. The next call, once
 * applicationScope.hierReturnNode holds the result, writes the chosen code into a binding and
 * clears that shared state.
 */
package oracle.apps.crm.mobile.ui.bean.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.CommonUtilBean;
import oracle.apps.crm.mobile.ui.bean.CustomMethodBean;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBar;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBarStep;
import oracle.apps.crm.mobile.ui.bean.dupeCheck.BaseDupeCheck;
import oracle.apps.crm.mobile.ui.bean.hierpicker.HierModel;
import oracle.apps.mobile.util.ADFMobileLogger;

public class AccountBean extends BaseDupeCheck {
	private static ADFMobileLogger logger = ADFMobileLogger.createLogger(AccountBean.class);

    /**
     * Leaves exactly one entry preselected. In a deal flow with a non-empty
     * pageFlowScope.selectedAccount, that account key is chosen and also copied to
     * pageFlowScope.selectedItem. Otherwise the "NEW" entry is chosen, which handleSubmit maps to
     * a commit.
     */
    @Override
    protected void initDupeCheckView() {
        list.clear();
        boolean selectedAccountExits = false;
        if(isDealFlow()){
            String selectedAccount = getELValue("#{pageFlowScope.selectedAccount}");
            if(!isEmpty( selectedAccount)) {
                list.put(selectedAccount, Boolean.TRUE);
                setELValue("#{pageFlowScope.selectedItem}",selectedAccount);
                selectedAccountExits = true;
            }
        }
        // Also reached in a deal flow when selectedAccount is empty.
        if(!selectedAccountExits)
            list.put("NEW", Boolean.TRUE);
    }

    /**
     * Copies the OrganizationName binding into pageFlowScope.organizationName, which the create
     * and use message getters format. Any failure is swallowed, and the earlier value stays in
     * place.
     */
    public void initDupeCheck() {
        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.organizationName}",
                                          AdfmfJavaUtilities.getELValue("#{bindings.OrganizationName.inputValue}"));
        } catch (Exception e) {
            //do not do anything. Just initialize this variable when screen is loading.
        }
    }

    /**
     * Evaluates the EL expression on the Commit binding's execute and returns its value cast to
     * String. Any exception, including a result that is not a String, is logged and yields "".
     */
    public String commitRecord() {
        try {
            String value = (String) AdfmfJavaUtilities.getELValue("#{bindings.Commit.execute}");
            logger.info("return value ::" + value);
            return value;
        } catch (Exception e) {
            logger.severe(e.getMessage());
        }
        return "";
    }

    /**
     * Hands the commit to the container JavaScript function onAccountCommit in the current
     * feature, passing no arguments.
     */
    public void invokeCommit() {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "onAccountCommit", new Object[] { });
    }

    public void resetCreateAccountParams() {
        try {
            // showBanner is read from isCreate before the next line resets it, so a create gives
            // 'c' and an edit gives 'e'. Swapping the two lines would always give 'e'.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                          getELValue("#{pageFlowScope.isCreate ? 'c' : 'e'}"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCreate}", false);
            // An exception in any step skips the steps after it in this block.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.refresh}", "Y");
            setELValue("#{pageFlowScope.isCommitDisabled}", "Y");
        } catch (Exception e) {
            //do not do anything.
        }
    }

    /**
     * Overrides the base class key field name with the account key attribute PartyId.
     */
    @Override
    public String getKeyFieldName() {
        return "PartyId";
    }

    /**
     * Outside a deal flow every account counts as new. Inside one, it is new only when
     * pageFlowScope.existingAccount is empty or "NA". For example, "NA" gives true and a party id
     * string gives false.
     */
    public boolean isNewAccount() {
        if (isDealFlow()) {
            String existingAccount = getELValue("#{pageFlowScope.existingAccount}");
            if (isEmpty(existingAccount) || "NA".equals(existingAccount))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Takes the first key whose value is TRUE, in the map's iteration order. "NEW" clears itemKey
     * and returns "Commit", while any other key is stored as itemKey and returns "Select". If no
     * entry is TRUE, selectedKey stays null, so itemKey is set to null and "Select" is returned.
     */
    public String handleSubmit() {
        String selectedKey = null;
        for (String key : list.keySet()) {
            if (list.get(key)) {
                selectedKey = key;
                break;
            }
        }

        if ("NEW".equals(selectedKey)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", null);
            return "Commit";
        }

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", selectedKey);
        return "Select";
    }

    /**
     * Returns an empty list when page flow scope holds no ProgressBar. Otherwise it marks the
     * ACCOUNT stage through updateProgressBarStage and returns that bar's own step list.
     */
    public List<ProgressBarStep> getProgressBar() {
        List<ProgressBarStep> steps = new ArrayList<ProgressBarStep>();

        Object obj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.progressBar}");
        if (obj != null) {
            ProgressBar progress = (ProgressBar)obj;
            int index = 0;
            int selectedIndex = -1;
            updateProgressBarStage("ACCOUNT", progress);

            steps = progress.getSteps();
        }

        return steps;
    }

    /**
     * Builds the address from the first key of the PrimaryAddress provider map only. Each null or
     * empty part is skipped together with its separator. For example, "1 Main", "Suite 2",
     * "Austin", "TX" and "78701" give "1 Main,Suite 2, Austin, TX 78701", while city and state
     * alone give ", Austin, TX". Any exception, such as a missing model, returns "".
     */
    public String getAddress() {
        StringBuffer address = new StringBuffer();
        try {
            AmxCollectionModel model =
                (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.PrimaryAddress.collectionModel}");
            Set keys = model.getProviderMap().keySet();
            if (keys != null && keys.size() > 0) {
                // The same key is spliced into every EL expression below, so all the fields come
                // from one address row.
                String key = (String)keys.iterator().next();
                String addr1 =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.AddressLine1.inputValue}");
                String addr2 =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.AddressLine2.inputValue}");
                String city =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.City.inputValue}");
                String state =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.State.inputValue}");
                String postalCode =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.PostalCode.inputValue}");
                String country =
                    (String)getELValue("#{bindings.PrimaryAddress.collectionModel.providerMap.get(" + key +
                                       ").bindings.Country.inputValue}");
                if (addr1 != null && addr1.length() > 0)
                    address.append(addr1);
                if (addr2 != null && addr2.length() > 0)
                    address.append(",").append(addr2);
                if (city != null && city.length() > 0)
                    address.append(", ").append(city);
                if (state != null && state.length() > 0)
                    address.append(", ").append(state);
                if (postalCode != null && postalCode.length() > 0)
                    address.append(" ").append(postalCode);
            }
        } catch (Exception e) {
            //do not do anything
        }
        return address.toString();
    }

    /**
     * Depends on initDupeCheck having stored organizationName, which is passed as the only message
     * argument; getUseAccountMessage works the same way.
     */
    public String getCreateNewAccountMessage() {
        String orgName = (String)getELValue("#{pageFlowScope.organizationName}");
        return CommonUtilBean.getFormattedMessage("CreateNewAccount", new Object[] { orgName });
    }

    public String getUseAccountMessage() {
        String orgName = (String)getELValue("#{pageFlowScope.organizationName}");
        return CommonUtilBean.getFormattedMessage("UseAccount", new Object[] { orgName });
    }

        CustomMethodBean custMethodBean = new CustomMethodBean();

        // Returns the MOT_INDUSTRY_CLASS_CATEGORY value from the logged in user's profile options,
        // or "1987 SIC" when it is not set.
        private String getIndustryCodeProfileOption() {
            CustomMethodBean custMethodBean = this.custMethodBean;
            // Options are read as KEY:value entries split by ';'. For
            // "A:1;MOT_INDUSTRY_CLASS_CATEGORY:CODE_A;B:2", the value runs from the colon after
            // the key to the next ';', giving "CODE_A". When the entry is last, the value runs to
            // the end of the string.
            String options = CustomMethodBean.getLoggedInUserProfileOptions();
            String CODETYPE_PROFILE_OPTION = "MOT_INDUSTRY_CLASS_CATEGORY";
            if(options.contains(CODETYPE_PROFILE_OPTION)) {
                int st = options.indexOf(CODETYPE_PROFILE_OPTION);
                int colonIndex =options.indexOf(":", st) ;
                int end = options.indexOf(";", st);
                if(end < 0 ){ end =options.length(); }
                return options.substring(colonIndex + 1 ,end);
            }
            return "1987 SIC";
        }
        
        /**
         * type selects three things: the input binding read as the code type, the output binding
         * written with the chosen code, and the fallback category. An unknown type returns "" and
         * has only recorded hierPickerFlow.
         */
        private String hierPickerInit(String type) {
            String inputBind = null;
            String outputBind = null;
            String defaultType = "";

            // Recorded before the switch, so hierPickerReturnHandler later returns this type as
            // its outcome.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.hierPickerFlow}", type);

            switch (type) {
                case "Industry":
                    inputBind = "IndustryCodeType";
                    outputBind = "IndustryCode";
                    defaultType = getIndustryCodeProfileOption();
                    break;
                case "Organization":
                    inputBind = "OrganizationType";
                    outputBind = "OrganizationTypeCode";
                    defaultType = "ORGANIZATION_TYPE";
                    break;
            }

            if (inputBind == null) {
                return "";
            }

            try {
                // A non-null return node means the picker has already come back, so this call is
                // the second pass.
                Object hierReturnModel = AdfmfJavaUtilities.getELValue("#{applicationScope.hierReturnNode}");

                String codeType = (String) AdfmfJavaUtilities.getELValue("#{bindings." + inputBind + ".inputValue}");

                String action = "";

                if (hierReturnModel == null) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentObject}", "parentCodeListing");
                    // A non-empty bound code type wins; otherwise defaultType is used. For
                    // example, an empty IndustryCodeType falls back to the profile option or "1987
                    // SIC", and the next line mirrors that choice into application scope.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.BindClassCategory}", (codeType != null && !codeType.isEmpty()) ? codeType : defaultType);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.hierFlowType}", "ClassificationCode");
                    setApplicationScopeVars((codeType != null && !codeType.isEmpty()) ? codeType : defaultType);
                    return "LaunchPicker";
                } else {

                    clearApplicationScopeVars();
                    Map modelMap = (Map) hierReturnModel;
                    HierModel model = new HierModel(modelMap);
                    // A cancelled pick leaves the output binding unchanged, but the return node is
                    // still cleared.
                    if (!model.isCancelled()) {
                        String code = model.get("ClassCode").toString();
                        logger.info(">>>> " + type + " code selected = " + code + ", Meaning = " + model.getDisplayNameTrunc());
                        AdfmfJavaUtilities.setELValue("#{bindings." + outputBind + ".inputValue}", code);
                        if(type.equals("Industry")) {
                        }
                    }
                    // Clearing the return node makes the next call launch the picker again instead
                    // of re-reading this result.
                    AdfmfJavaUtilities.setELValue("#{applicationScope.hierReturnNode}", null);
                    return "ReturnToAccount";                    
                }

            } catch (Exception e) {                // No implementation required
                            }
        
            return "";
        }

        /**
         * Returns the type stored by the last hierPickerInit call, "Industry" or "Organization",
         * as the navigation outcome.
         */
        public String hierPickerReturnHandler() {
            return AdfmfJavaUtilities.getELValue("#{pageFlowScope.hierPickerFlow}").toString();
        }
  
        public String hierPickerIndustryInit() {
            return hierPickerInit("Industry");
        }
  
        public String hierPickerOrganizationInit() {
            return hierPickerInit("Organization");
        }
        
        /**
         * Mirrors the page flow scope picker values into application scope.
         * clearApplicationScopeVars resets them to empty strings once the result is handled.
         */
        public void setApplicationScopeVars(String classCategory) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.parentObject}", "parentCodeListing");
            AdfmfJavaUtilities.setELValue("#{applicationScope.BindClassCategory}", classCategory);
            AdfmfJavaUtilities.setELValue("#{applicationScope.hierFlowType}", "ClassificationCode");
        }

        public void clearApplicationScopeVars() {
            AdfmfJavaUtilities.setELValue("#{applicationScope.parentObject}", "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.BindClassCategory}", "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.hierFlowType}", "");
        }

}
