/**
 * A 3x3 matrix of Q14 values (16384 stands for 1), given row by row.
 */
final class Matrix3 {
    /**
     * Field mRC sits at row R, column C; the fields stay public and can be changed in place.
     */
    public int m00, m01, m02;
    public int m10, m11, m12;
    public int m20, m21, m22;

    public Matrix3(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
    }
}
