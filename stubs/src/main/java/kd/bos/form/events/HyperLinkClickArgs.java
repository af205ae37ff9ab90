// Stand-in of the host platform: a list's hyperlink click handed to the list plug-ins; cancel keeps the bill closed.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {

    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }
}
