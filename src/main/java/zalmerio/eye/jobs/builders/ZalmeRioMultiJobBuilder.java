/*
 * Abstract base that adds nothing to ZalmeRioJobBuilder; the shredder group builder extends it.
 */
package zalmerio.eye.jobs.builders;

public abstract class ZalmeRioMultiJobBuilder extends ZalmeRioJobBuilder{

    public ZalmeRioMultiJobBuilder() {
        super();
    }

}
