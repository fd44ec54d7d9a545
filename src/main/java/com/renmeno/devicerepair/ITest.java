/*
 * Base class for one device check: it holds the test's name, settings and last result, and
 * subclasses supply the check, the automatic fix and a manual action. runTest records the time and
 * resets the result. It then skips the check when the test is disabled or needs a SIM that is
 * missing; otherwise it calls runTestInternal and turns any exception into a failure. runFix calls
 * runFixInternal only after a failed run. setResult carries the RetainFixed state across runs so a
 * later passing check is reported as fixed, and writeXmlResult maps the result to one of four XML
 * values.
 */
package com.renmeno.devicerepair;

import android.content.Context;

import com.renmeno.android.lib.common.ADiagnostics;
import com.renmeno.common.CTLog;
import com.renmeno.common.XMLBuffer;

import java.util.Date;

public abstract class ITest {
    public enum TestResult {
        TestResultNotRun,
        TestResultOK,
        TestResultFixed,
        TestResultFailed,
        TestResultFailedManualFix,
        TestResultNotRunSim,
        TestResultNotification,
        TestResultDisabled,
        TestResultRetainFixed,
    }

    /**
     * Shared by all instances: the first test built gets id 1000, the next gets 1001, and so on.
     */
    private static int instanceIdCounter = 1000;
    
    private String nameText;
    private String helpText;
    private TestResult result = TestResult.TestResultNotRun;
    private boolean hasManualAction = false;
    private boolean requiresSim = true;
    private int resourceId = -1;
    private boolean enabled = true;
    private int periodicTestInterval = 10*60*1000;
    private int instanceId;
    private Date lastTestTime;
    
    public ITest() {
        instanceId = instanceIdCounter++;
    }
    
    public void runTest(Context context) {
    	lastTestTime = new Date();
        try {
            // The reset comes first so a disabled or SIM-less test never keeps an earlier result,
            // except that a RetainFixed result ignores this reset.
            setResult(TestResult.TestResultNotRun);
        	ADiagnostics d = new ADiagnostics(context, false);
            if (isEnabled()) {
                if (isRequiredSim() && !isSimAvailable(d))
                    setResult(TestResult.TestResultNotRunSim);
                else
                    runTestInternal(context);
            } else {
            	setResult(TestResult.TestResultDisabled);
            }
        } catch (Exception e) {
        	// Exceptions from building ADiagnostics, from the SIM check path or from the subclass
        	// check all end up here.
        	e.printStackTrace();
        	CTLog.warn("test: " + getNameText(), e);           
        	setResult(TestResult.TestResultFailed);
        }
    }
    
    public void runFix(Context context) {
        if (getResult() == TestResult.TestResultFailed) {
            runFixInternal(context);
        }
    }
    
    public abstract void manualAction(Context context);
    
    protected abstract void runFixInternal(Context context);
    protected abstract void runTestInternal(Context context);
    public void generateXml(XMLBuffer xml) {}
    
    public String getNameText() {
        return nameText;
    }
    
    public void setNameText(String name) {
        nameText = name;
    }

    public TestResult getResult() {
        return result;
    }
    
    protected void setResult(TestResult result) {
    	// While the stored result is RetainFixed, only an incoming OK changes it, to Fixed;
    	// NotRun, Failed and every other value are dropped. Example: after a fix leaves
    	// RetainFixed, the next runTest's reset is ignored and a passing check yields Fixed, after
    	// which updates apply normally again.
    	if (this.result == TestResult.TestResultRetainFixed) {
    		if (result != TestResult.TestResultNotRun && result == TestResult.TestResultOK) {
    			this.result = TestResult.TestResultFixed;
    		}
    	} else {
    		this.result = result;
    	}
    }
    
    public boolean hasManualAction() {
        return hasManualAction;
    }
    
    protected void setHasManualAction(boolean hasManualAction) {
        this.hasManualAction = hasManualAction;
    }
    
    public boolean isRequiredSim() {
        return requiresSim;
    }
    
    protected void setRequiredSim(boolean requiredSim) {
        this.requiresSim = requiredSim;
    }
    
    public int getResourceId() {
        return resourceId;
    }
    
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getHelpText() {
    	return helpText;
    }
    
    public void setHelpText(String help) {
    	helpText = help;
    }
    
    public int getPeriodicTestInterval() {
        return periodicTestInterval;
    }
    
    public void setPeriodicTestInterval(int periodicTestInterval) {
        this.periodicTestInterval = periodicTestInterval;
    }
    
    public Date getLastTestTime() {
    	return lastTestTime;
    }
    
    public int getInstanceId() {
        return instanceId;
    }
    
    private boolean isSimAvailable(ADiagnostics d) {
    	boolean sim_available = false;
    	
    	try {
    		String imsi = d.getIMSI();
    		// A SIM counts as present only when the IMSI read returns a non-empty string; a null
    		// or empty value, or an exception, means absent.
    		if (imsi != null && imsi.length() > 0)
    			return true;
    		else
    			sim_available = false;
    	} catch (Exception e) {}
    	
    	return sim_available;
    }
    
    protected void writeXmlResult(XMLBuffer xml){        
    	xml.startTag(XmlTags.TestResult);
    	// OK and Fixed map to success and the two failed states to failure. The not-run,
    	// SIM-missing and disabled states map to not run. RetainFixed matches no case, so the
    	// element then gets no value.
    	switch (result) {
			case TestResultOK:
			case TestResultFixed: {
				xml.setValue(XmlTags.ResultSuccess);
				break;	
			}
			case TestResultFailed:
			case TestResultFailedManualFix: {
				xml.setValue(XmlTags.ResultFailed);
				break;
			}
			case TestResultNotification:
				xml.setValue(XmlTags.ResultNotification);
				break;
			case TestResultNotRun:
			case TestResultNotRunSim:
			case TestResultDisabled:
				xml.setValue(XmlTags.ResultNotRun);
				break;
    	}
    	xml.endTag(XmlTags.TestResult);
    }
}
