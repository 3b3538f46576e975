// Stand-in for the host platform's destination transfer rule: how rows are shaped for the
// destination; the rows here pass unchanged, so it carries nothing.
package kd.bos.orm.datasync;

public class DestinationTransRule {
}
