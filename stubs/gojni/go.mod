module gojni

go 1.19
