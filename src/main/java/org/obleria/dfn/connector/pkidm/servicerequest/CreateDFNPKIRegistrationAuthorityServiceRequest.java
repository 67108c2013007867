/*
 * Represents the service request that sets up a DFN PKI registration authority under a trust
 * center. Its JSON content is parsed once and cached. The trust center is resolved from the DTO's
 * recipient id through the subject factory registry. getActionFor picks the action object for each
 * incoming action name.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import org.obleria.dfn.connector.pkidm.RACardActionBase;
import org.obleria.dfn.connector.pkidm.TestGenAndIssueAction;
import org.obleria.dfn.connector.pkidm.action.CreateRAAction;
import org.obleria.dfn.connector.pkidm.subject.DFNPKITrustCenter;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

public class CreateDFNPKIRegistrationAuthorityServiceRequest extends ServiceRequestBase {
    public static final String PROCESS = "CreateDFNPKIRegistrationAuthorityServiceRequest";

    private CreateDFNPKIRegistrationAuthorityServiceRequestContent content;

    public CreateDFNPKIRegistrationAuthorityServiceRequest(ServiceRequestDTO dto) {
    	super(dto);
    }
    
    public CreateDFNPKIRegistrationAuthorityServiceRequestContent getContent() {
    	// Parsed lazily on first access and reused afterwards, so every caller shares and mutates
    	// the same content object.
    	if (content == null) {
    		content = getContentView(CreateDFNPKIRegistrationAuthorityServiceRequestContent.class);
    	}
    	return content;
    }

    public Long getTrustCenterId() {
      // The recipient of this service request is the trust center.
      return this.dto.getRecipientId();
    }

    public DFNPKITrustCenter getTrustCenter() {
      Long tId = getTrustCenterId();
      return PKIDMContext.getSubjectFactoryRegistry().getById(tId, DFNPKITrustCenter.class);
    }

    @Override
    public ServiceRequestAction getActionFor(JSONAction action) {
      if(action.action.equals("cardaction")) {
        return new RACardActionBase(this); 
      } else if(action.action.equals("genkeyandcert")) {
        return new TestGenAndIssueAction(this);
      } else if(action.action.equals(CreateRAAction.ACTION)) {
        return new CreateRAAction(this, action.user);
      }
      // Unknown action names yield null, which callers must handle.
      return null;
    }
}
