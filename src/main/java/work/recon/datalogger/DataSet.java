package work.recon.datalogger;

/** Data logger object */
public class DataSet{

    public int fieldCount,settingCount,recordLength,sampleInterval;
    public String tableName;
    public String[] columnNames;
    public String[] columnTypes;
    public byte[] fieldSizes,fieldScales;
    public String[] fieldNames,settingTitles,settingKeys;
    public byte[][] settingControls;

    /**
     * Arrays start with one placeholder slot so they are never null. isComplete fails until they
     * are sized to the counts.
     */
    public DataSet(String tableName){
        this.tableName=tableName;
        this.columnNames=new String[1];
        this.columnTypes=new String[1];
        this.fieldSizes=new byte[1];
        this.fieldScales=new byte[1];
        this.fieldNames=new String[1];
        this.settingTitles=new String[1];
        this.settingKeys=new String[1];
        this.settingControls=new byte[1][1];
    }

    /** Scales a raw integer value down by the given decimal scale. */
    private static float applyScale(long value,int scale){
        float num=value;
        if(scale==2)return num/10;
        else if(scale==4)return num/100;
        else if(scale==8)return num/1000;
        else return num;
    }

    /** Generates the column names and types using
     * names and types of the fields of this data logger. */
    public void buildColumns(){
        // Column 0 is the INTEGER "time" column, followed by one REAL column per field, so both
        // arrays have fieldCount+1 entries.
        String[] names=new String[fieldCount+1];
        String[] types=new String[fieldCount+1];
        names[0]="time";
        types[0]="INTEGER";
        for(int i=0;i<fieldCount;i++){
            names[i+1]=this.fieldNames[i];
            types[i+1]="REAL";
        }
        this.columnNames=names;
        this.columnTypes=types;
    }

    /** Converts the buffer bytes into
     * float values depending on the specific field type. */
    public float[] parseRecord(byte[] dataBuffer){
        float[] result=new float[this.fieldCount];
        long[] val=new long[this.fieldCount];
        for(int j=0,i=0;j<this.fieldCount;j+=1){
            // fieldSizes[j]>>1 is the byte count and bit 0 marks a signed field. Bytes are
            // little-endian and packed back to back, with i carrying the offset across fields. For
            // example, size 5 with bytes 0x34,0x12 gives 4660.
            for(int k=0,byteCount=this.fieldSizes[j]>>1;k<byteCount;i++,k++){
                val[j]+=((long)(dataBuffer[i]&0xFF))<<k*8;
            }
            // Cast to signed type in this field if needed
            if((this.fieldSizes[j]&1)==1){
                // Sign extension happens only for 1, 2 and 4 byte fields. For example, size 5 with
                // bytes 0xFF,0xFF gives 65535, which becomes -1.
                switch(this.fieldSizes[j]>>1){
                    case 1:
                        val[j]=(byte)(val[j]&0xFF);break;
                    case 2:
                        val[j]=(short)(val[j]&0xFFFF);break;
                    case 4:
                        val[j]=(int)val[j];break;
                }
            }
            // Only the low nibble of the scale byte selects the divisor.
            result[j]=applyScale(val[j],this.fieldScales[j]&0x0F);
        }
        return result;
    }

    /** Checks if the data struct fields have all the needed settings. */
    public boolean isComplete(){
        // Complete means nonzero counts, array lengths equal to those counts, no null entries,
        // nonzero sizes and scales, and a nonzero sampleInterval.
        if(settingCount==0||recordLength==0)return false;
        if(fieldCount==0)return false;
        if((settingTitles.length!=settingCount)||
            (settingKeys.length!=settingCount))return false;
        if(settingControls.length!=settingCount)return false;
        for(int i=0;i<settingCount;i++){
            if((settingTitles[i]==null)||
                (settingKeys[i]==null))return false;
            if(settingControls[i]==null)return false;
        }
        if((fieldSizes.length!=fieldCount)||
            (fieldScales.length!=fieldCount))return false;
        if(fieldNames.length!=fieldCount)return false;
        for(int i=0;i<fieldCount;i++){
            if((fieldSizes[i]==0)||
                (fieldScales[i]==0))return false;
            if(fieldNames[i]==null)return false;
        }
        return sampleInterval!=0;
    }
}
