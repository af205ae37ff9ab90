// Stand-in of the host platform: what an attachment panel control is.
package kd.bos.mservice.svc.attach;

import java.util.List;
import java.util.Map;

public interface IAttachmentPanel {

    List<Map<String, Object>> getAttachmentData();
}
