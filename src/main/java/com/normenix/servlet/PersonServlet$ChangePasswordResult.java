package com.normenix.servlet;

public class PersonServlet$ChangePasswordResult {
    public static final int NOT_CHANGED = 0;
    public static final int CHANGED = 1;
    public static final int FAILED = -1;
    
    private int status;
    private String error;
    
    public PersonServlet$ChangePasswordResult(int status) {
        this.status = status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public boolean notChanged() {
        int status = this.status;
        if (!BaseServlet.skipChecks) {
            status = status == NOT_CHANGED ? 1 : 0;
        }
        return (status & 1) != 0;
    }
    
    public boolean changed() {
        int status = this.status;
        if (!BaseServlet.skipChecks) {
            status = status == CHANGED ? 1 : 0;
        }
        return (status & 1) != 0;
    }
    
    public boolean failed() {
        int status = this.status;
        if (!BaseServlet.skipChecks) {
            status = status == FAILED ? 1 : 0;
        }
        return (status & 1) != 0;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }
}
