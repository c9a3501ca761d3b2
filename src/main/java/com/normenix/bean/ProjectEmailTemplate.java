/*
 * Email template tied to a project, whose address becomes the sender; it also carries a usage
 * count and a from-database flag, and save and delete pass the whole object to the persistence
 * entity.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ProjectEmailTemplateEntity;

public class ProjectEmailTemplate extends EmailTemplate {
    private Project project;
    private int usage;
    /**
     * False until setFromDb is called; the constructor never sets it.
     */
    private boolean fromDb;
    
    public ProjectEmailTemplate(Project project, 
            String subject, String message) {
        // A null project gives a null sender instead of an exception.
        super(project == null ? null : project.getEmailAddress(),subject,message);
        this.project=project;
    }
    
    public Project getProject() {
        return project;
    }
    public int getUsage() {
        return usage;
    }
    public void setUsage(int usage) {
        this.usage=usage;
    }
    public boolean isFromDb() {
        return fromDb;
    }
    public void setFromDb(boolean fromDb) {
        this.fromDb=fromDb;
    }
    public void save() throws DBException {
        ProjectEmailTemplateEntity.save(this);
    }
    public void delete() throws DBException {
        ProjectEmailTemplateEntity.delete(this);
    }
}
