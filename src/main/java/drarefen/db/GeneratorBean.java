/*
 * Holds generator settings as plain properties; Lombok's @Data generates accessors and toString,
 * and @EqualsAndHashCode compares every field, so beans with equal values are equal. style starts
 * at 0.
 */
package drarefen.db;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class GeneratorBean {
    private String connectId;
    private String seqKey;
    private String seqType;
    private String seqFormat;
    private String catalog;
    private Map<String, String> excludeSeqs;
    private Map<String, String> includes;
    private Map<String, String> excludes;
    private Map<String, String> defaultTypes;
    private Map<String, String> uignores;
    private String target;
    private int style = 0;
}
