package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEmailTemplateEntity;

public class ProjectEmailTemplate extends EmailTemplate {
    private String project;
    
    public ProjectEmailTemplate(String project, String from, 
            String subject, String message) {
        super(from,subject,message);
        this.project=project;
    }
    
    public String getProject() {
        return project;
    }
    public void save() throws DBException {
        ProjectEmailTemplateEntity.save(this);
    }
}
